/*
 * Pays a tier reward when a player with the mining job active breaks a block whose id begins with
 * "Ore_". init must run first: it stores the ore table and configures the private RewardPayout,
 * and until it has stored a non-null config every event returns at once. handle drops the event at
 * the first failing filter, in this order: cancelled, disabled, not an ore id, ore name without an
 * Ores entry, no PlayerRef, job inactive, rate limit. A break that passes goes to RewardPayout
 * unscaled, with coins aimed at the broken block, and the three getters read that payout's
 * counters.
 */
package com.fenrinia.systems;

import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierConfig;
import com.fenrinia.selector.JobSelectorManager;
import com.fenrinia.selector.JobType;
import com.fenrinia.util.JobsLogger;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Miner reward system — pays for breaking ore blocks.
 *
 * - A block id "Ore_<Name>_..." pays the Ores entry <Name>; other blocks pay nothing.
 * - Reward checks gated behind JobSelectorManager.isJobActiveFor().
 */
public class MiningRewardSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    private static final String ORE_PREFIX = "Ore_";

    private FenriNiaConfig.MiningConfig config;
    private final RewardPayout payout = new RewardPayout();

    public MiningRewardSystem() {
        super(BreakBlockEvent.class);
    }

    public void init(FenriNiaConfig.MiningConfig config) {
        this.config = config;
        // The null is still stored, so handle returns on every event, and the payout is left
        // unconfigured.
        if (config == null) {
            JobsLogger.warn("[MiningRewardSystem] Config is null — system DISABLED");
            return;
        }
        payout.configure(config.getSecurity());
        JobsLogger.info("[MiningRewardSystem] Initialized with %d ore types", config.getOres().size());
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only breaks raised on entities with the Player component reach handle.
        return Player.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
        if (event.isCancelled()) return;
        if (config == null || !config.isEnabled()) return;

        BlockType blockType = event.getBlockType();
        String blockId = blockType != null ? blockType.getId() : null;
        if (blockId == null || !blockId.startsWith(ORE_PREFIX)) return;

        // "Ore_Iron_Stone" gives "Iron"
        int end = blockId.indexOf('_', ORE_PREFIX.length());
        // With no second underscore, as in "Ore_Gold", indexOf gives -1 and the name runs to the
        // end of the id: "Gold".
        String oreName = blockId.substring(ORE_PREFIX.length(), end < 0 ? blockId.length() : end);
        TierConfig tier = config.getOres().get(oreName);
        // A name missing from Ores, such as Tin when only Iron is configured, pays nothing and
        // takes no rate token.
        if (tier == null) return;

        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) return;

        UUID playerUuid = playerRef.getUuid();
        if (!JobSelectorManager.isJobActiveFor(playerUuid, JobType.MINING)) return;
        // The job check comes first, so breaks by players without mining never use a rate token or
        // count as blocked.
        if (!payout.tryAcquire(playerUuid)) return;

        Vector3i target = event.getTargetBlock();
        // The 0.5 offsets put the coins at the centre of the broken block, and a scale of 1.0
        // leaves the tier's rolled value as it is.
        payout.pay(store, commandBuffer, playerRef, tier, 1.0,
            new Vector3d(target.x + 0.5, target.y + 0.5, target.z + 0.5), "Mining: " + oreName);
    }

    public long getTotalRewardsGiven() { return payout.getTotalRewardsGiven(); }
    public long getTotalValueInjected() { return payout.getTotalValueInjected(); }
    public long getRewardsBlocked() { return payout.getRewardsBlocked(); }
}
