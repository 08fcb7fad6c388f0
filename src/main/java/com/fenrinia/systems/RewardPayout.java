package com.fenrinia.systems;

import com.ecotale.api.EcotaleAPI;
import com.ecotale.util.RateLimiter;
import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierConfig;
import com.fenrinia.security.EconomyCap;
import com.fenrinia.security.IncomeSmoother;
import com.fenrinia.util.JobsLogger;
import com.fenrinia.util.RewardNotifier;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

/**
 * Payout steps shared by the mob, mining and crafting reward systems, taken in
 * FarmingRewardSystem's order: rate limit, drop chance with the VIP bonus, value with the VIP and
 * income smoother multipliers, economy cap, then physical coins or a bank deposit with a toast.
 * Each system keeps its own instance, so limits and counters stay per system.
 */
final class RewardPayout {

    private final EconomyCap economyCap = new EconomyCap();
    private final IncomeSmoother incomeSmoother = new IncomeSmoother();
    private final RateLimiter rateLimiter = new RateLimiter(60, 10);

    private final AtomicLong totalRewardsGiven = new AtomicLong(0L);
    private final AtomicLong totalValueInjected = new AtomicLong(0L);
    private final AtomicLong rewardsBlocked = new AtomicLong(0L);

    /**
     * The smoother follows the anti-farm flag. The economy cap is always switched on.
     */
    void configure(FenriNiaConfig.SecurityConfig security) {
        incomeSmoother.configure(1500L, 30, 0.05f, security.isAntiFarmEnabled());
        economyCap.configure(security.getMaxGlobalInjectionPerHour(), true);
    }

    /**
     * Takes one rate token for the player; a refusal counts as blocked.
     */
    boolean tryAcquire(UUID playerUuid) {
        if (!rateLimiter.tryAcquire(playerUuid)) {
            rewardsBlocked.incrementAndGet();
            return false;
        }
        return true;
    }

    /**
     * Pays one reward of the tier, its rolled value multiplied by scale (anti-farm factor or
     * crafted quantity). The reason, such as "Mining: Iron", goes with the deposit and the toast.
     */
    void pay(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, PlayerRef playerRef,
             TierConfig tier, double scale, Vector3d dropPosition, String reason) {
        UUID playerUuid = playerRef.getUuid();
        FenriNiaConfig.VipConfig vip = Main.CONFIG.get().getVipMultipliers();

        // VIP bonus increases the drop chance, capped at 100%; at 100 no roll is made
        int effectiveDropChance = Math.min(tier.getDropChance() + vip.calculateChanceBonus(playerRef), 100);
        if (effectiveDropChance < 100 && ThreadLocalRandom.current().nextInt(100) >= effectiveDropChance) {
            return;
        }

        // Random value within [minValue, maxValue)
        double baseValue = tier.getMinValue();
        double range = tier.getMaxValue() - tier.getMinValue();
        if (range > 0) {
            baseValue += ThreadLocalRandom.current().nextDouble() * range;
        }

        float vipMultiplier = vip.calculateMultiplier(playerRef);
        float smootherMult = incomeSmoother.getMultiplier(playerUuid);
        double totalValue = baseValue * scale * vipMultiplier * smootherMult;
        if (totalValue <= 0 || !economyCap.tryInject(totalValue)) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        if (EcotaleAPI.isPhysicalCoinsAvailable()) {
            // Coins take the value truncated to a whole number; the bank path deposits the double.
            EcotaleAPI.getPhysicalCoins().dropCoins(store, commandBuffer, dropPosition, (long) totalValue);
        } else {
            EcotaleAPI.depositAsync(playerUuid, totalValue, reason);
            RewardNotifier.sendRewardToast(playerRef, totalValue, reason);
        }

        incomeSmoother.recordIncome(playerUuid, totalValue);
        totalRewardsGiven.incrementAndGet();
        totalValueInjected.addAndGet((long) totalValue);

        JobsLogger.debug("[REWARD] %s → %.2f value (scale=%.2fx, vip=%.2fx, smoother=%.2fx)",
            reason, totalValue, scale, vipMultiplier, smootherMult);
    }

    /**
     * Centre of the block the player stands in, where the coins of a reward drop.
     */
    static Vector3d dropPositionAt(PlayerRef playerRef) {
        Vector3d position = playerRef.getTransform().getPosition();
        return new Vector3d(Math.floor(position.x) + 0.5, Math.floor(position.y) + 0.5, Math.floor(position.z) + 0.5);
    }

    long getTotalRewardsGiven() { return totalRewardsGiven.get(); }
    long getTotalValueInjected() { return totalValueInjected.get(); }
    long getRewardsBlocked() { return rewardsBlocked.get(); }
}
