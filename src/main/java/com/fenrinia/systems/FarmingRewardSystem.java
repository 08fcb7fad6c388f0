package com.fenrinia.systems;

import com.ecotale.api.EcotaleAPI;
import com.ecotale.api.PhysicalCoinsProvider;
import com.ecotale.util.RateLimiter;
import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierConfig;
import com.fenrinia.security.EconomyCap;
import com.fenrinia.security.IncomeSmoother;
import com.fenrinia.selector.JobSelectorManager;
import com.fenrinia.selector.JobType;
import com.fenrinia.util.JobsBlockOps;
import com.fenrinia.util.JobsLogger;
import com.fenrinia.util.RewardNotifier;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Farmer reward system — pays for harvesting crops.
 *
 * Architecture:
 * - Hooks InteractivelyPickupItemEvent (fires when player picks up crop items).
 * - Nearby-block validation: reward is only granted if the player is near a harvestable
 *   crop block matching the picked-up item.
 * - Drop-chance mechanic: each tier has a % chance to pay out coins.
 *
 * Performance:
 * - Early exit for non-crop items (no block lookups).
 * - Reward checks gated behind JobSelectorManager.isJobActiveFor().
 * - Per-player rate limiting.
 * - Per-player cooldown to prevent double-trigger from AoE pickups.
 * - Nearby-block validation uses a 5×3×5 search.
 */
public class FarmingRewardSystem extends EntityEventSystem<EntityStore, InteractivelyPickupItemEvent> {

    private static final String CROP_ITEM_PREFIX = "Plant_Crop_";
    private static final String CROP_ITEM_SUFFIX = "_Item";
    /** Pre-computed length of prefix+suffix to avoid repeated string arithmetic in hot handle(). */
    private static final int PREFIX_LEN = CROP_ITEM_PREFIX.length();
    private static final int SUFFIX_LEN = CROP_ITEM_SUFFIX.length();
    /**
     * 200 ms expressed in nanoseconds, because it is compared against System.nanoTime()
     * differences.
     */
    private static final long DEDUP_WINDOW_NS = 200_000_000L; // 200ms per-player — AoE double-fires blocked
    /**
     * The offsets run from -2 to 2 horizontally and -1 to 1 vertically, giving 5×3×5 = 75 cells.
     */
    private static final int SEARCH_RADIUS_XZ = 2;   // horizontal search distance (5 blocks total)
    private static final int SEARCH_RADIUS_Y = 1;    // vertical search distance  (3 blocks total)

    private FenriNiaConfig.FarmingConfig config;
    private final EconomyCap economyCap = new EconomyCap();
    private final IncomeSmoother incomeSmoother = new IncomeSmoother();
    private final RateLimiter rateLimiter;
    // Per-player timestamp — guards against repeated pickup events in quick
    // succession each spawning duplicate coin drops for the same reward.
    private final ConcurrentHashMap<UUID, Long> lastRewardTime = new ConcurrentHashMap<>(64);

    private final AtomicLong totalRewardsGiven = new AtomicLong(0L);
    private final AtomicLong totalValueInjected = new AtomicLong(0L);
    private final AtomicLong rewardsBlocked = new AtomicLong(0L);

    public FarmingRewardSystem() {
        super(InteractivelyPickupItemEvent.class);
        this.rateLimiter = new RateLimiter(60, 10);
    }

    public void init(FenriNiaConfig.FarmingConfig config) {
        // Assigned before the null check so a null config leaves handle() returning at its config
        // == null test.
        this.config = config;
        if (config == null) {
            JobsLogger.warn("[FarmingRewardSystem] Config is null — system DISABLED");
            return;
        }
        // Re-init drops all dedup timestamps, so the first pickup after a reload is never
        // deduplicated.
        lastRewardTime.clear();
        incomeSmoother.configure(1000L, 30, 0.05f, config.getSecurity().isAntiFarmEnabled());
        economyCap.configure(
            config.getSecurity().getMaxGlobalInjectionPerHour(),
            true
        );
        JobsLogger.info("[FarmingRewardSystem] v2 initialized — InteractivelyPickupItemEvent hook, %d crop types", config.getCrops().size());
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Limits events to entities carrying a PlayerRef, which handle() reads below.
        return PlayerRef.getComponentType();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractivelyPickupItemEvent event) {

        // Cheap early exits BEFORE any string allocation or component fetch
        if (event.isCancelled()) return;
        if (config == null || !config.isEnabled()) return;

        // Check item stack and ID
        ItemStack itemStack = event.getItemStack();
        if (itemStack == null || itemStack.isEmpty()) return;

        String itemId = itemStack.getItemId();
        if (itemId == null) return;
        // The expected ID is prefix + crop + suffix. For example, "Plant_Crop_Wheat_Item" (21
        // chars) yields substring(11, 16) = "Wheat".
        if (!itemId.startsWith(CROP_ITEM_PREFIX) || !itemId.endsWith(CROP_ITEM_SUFFIX)) {
            return; // Not a crop item
        }
        // Length guard: guards against IDs that are exactly prefix+suffix (edge case)
        if (itemId.length() <= PREFIX_LEN + SUFFIX_LEN) return;

        // Extract crop type (uses pre-computed lengths)
        String cropName = itemId.substring(PREFIX_LEN, itemId.length() - SUFFIX_LEN);
        TierConfig tier = config.getCropReward(cropName);

        // Get player component
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) return;

        UUID playerUuid = playerRef.getUuid();

        // Active job check — only proceed if player has Farmer selected
        if (!JobSelectorManager.isJobActiveFor(playerUuid, JobType.FARMING)) return;

        // Per-player cooldown — events within 200ms of the previous one are
        // blocked to prevent duplicate drops.
        long nowNs = System.nanoTime();
        // The timestamp is stored before every later check, so even pickups rejected below restart
        // the 200 ms window. A steady stream under 200 ms apart stays blocked.
        Long prevNs = lastRewardTime.put(playerUuid, nowNs);
        // The first event has no previous timestamp and passes. Subtracting nanoTime values stays
        // correct across numeric wraparound.
        if (prevNs != null && (nowNs - prevNs) < DEDUP_WINDOW_NS) return;

        // Get server-side player entity
        Player player = store.getComponent(archetypeChunk.getReferenceTo(index), Player.getComponentType());
        if (player == null || player.getWorld() == null) return;

        // Determine player's block-level position for the nearby-block validation
        Transform transform = playerRef.getTransform();
        if (transform == null || transform.getPosition() == null) return;

        World world = player.getWorld();
        // floor before the cast rounds negatives down, so -0.5 becomes -1 rather than 0.
        int px = (int) Math.floor(transform.getPosition().x);
        int py = (int) Math.floor(transform.getPosition().y);
        int pz = (int) Math.floor(transform.getPosition().z);

        // Verify a crop block of this type is near the player
        if (!verifyFarmingBlockNearby(world, px, py, pz, cropName)) {
            JobsLogger.debug("[FARMING] L4 REJECTED: no mature %s block near player at %d,%d,%d",
                cropName, px, py, pz);
            return;
        }

        // Rate limit check
        if (!rateLimiter.tryAcquire(playerUuid)) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        processReward(store, commandBuffer, archetypeChunk, index, playerRef, player, playerUuid, cropName, tier, px, py, pz);
    }

    /**
     * Search a small 3D region for a BLOCK whose ID contains the crop pattern
     * "Plant_Crop_{cropName}" and which has harvest gathering data.
     *
     * Search volume: 5×3×5 = 75 block checks.
     */
    private boolean verifyFarmingBlockNearby(World world, int px, int py, int pz, String cropName) {
        String cropBlockPattern = CROP_ITEM_PREFIX + cropName; // e.g. "Plant_Crop_Wheat"

        for (int dx = -SEARCH_RADIUS_XZ; dx <= SEARCH_RADIUS_XZ; dx++) {
            for (int dy = -SEARCH_RADIUS_Y; dy <= SEARCH_RADIUS_Y; dy++) {
                for (int dz = -SEARCH_RADIUS_XZ; dz <= SEARCH_RADIUS_XZ; dz++) {
                    BlockType bt = JobsBlockOps.getBlockType(world, px + dx, py + dy, pz + dz);
                    if (bt == null) continue;

                    // Gate 1: must be a farm block (has gathering harvest data)
                    BlockGathering gathering = bt.getGathering();
                    if (gathering == null || gathering.getHarvest() == null) continue;

                    // Gate 2: block ID must include the crop-specific pattern
                    // e.g. "Plant_Crop_Wheat" — proves this is a wheat crop block
                    String blockId = bt.getId();
                    // contains() rather than equals(), so any block ID that extends
                    // "Plant_Crop_<crop>" also matches.
                    if (blockId != null && blockId.contains(cropBlockPattern)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Process farming reward for a validated harvest.
     */
    private void processReward(
            Store<EntityStore> store,
            CommandBuffer<EntityStore> commandBuffer,
            ArchetypeChunk<EntityStore> archetypeChunk,
            int index,
            PlayerRef playerRef,
            Player player,
            UUID playerUuid,
            String cropName,
            TierConfig tier,
            int blockX, int blockY, int blockZ) {

        // Drop chance roll: each crop has a % chance of paying out coins
        // VIP bonus increases the chance, capped at 100%
        int baseDropChance = tier.getDropChance();
        int vipChanceBonus = Main.CONFIG.get().getVipMultipliers().calculateChanceBonus(player.getPlayerRef());
        // For example, 40 + 15 gives 55%, while 95 + 10 is capped at 100.
        int effectiveDropChance = Math.min(baseDropChance + vipChanceBonus, 100);

        // nextInt(100) yields 0–99 and pays only when roll < chance, so 55 pays on 55 of 100
        // values and 0 never pays. The roll is skipped at 100.
        if (effectiveDropChance < 100) {
            int roll = ThreadLocalRandom.current().nextInt(100);
            if (roll >= effectiveDropChance) {
                return;
            }
        }

        // Random value within [minValue, maxValue)
        double baseValue = tier.getMinValue();
        // A range of zero or less always pays exactly the minimum value.
        double range = tier.getMaxValue() - tier.getMinValue();
        if (range > 0) {
            baseValue += ThreadLocalRandom.current().nextDouble() * range;
        }

        // VIP multiplier
        float vipMultiplier = Main.CONFIG.get().getVipMultipliers().calculateMultiplier(player.getPlayerRef());

        // Income smoother (anti-bot)
        float smootherMult = incomeSmoother.getMultiplier(playerUuid);

        // Final value
        double totalValue = baseValue * vipMultiplier * smootherMult;
        // A zero smoother multiplier or a non-positive minimum ends here and counts as blocked.
        if (totalValue <= 0) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        // Economy cap check
        if (!economyCap.tryInject(totalValue)) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        // Spawn coin reward at the player's block position
        Vector3d dropPosition = new Vector3d(blockX + 0.5, blockY + 0.5, blockZ + 0.5);

        if (EcotaleAPI.isPhysicalCoinsAvailable()) {
            PhysicalCoinsProvider coins = EcotaleAPI.getPhysicalCoins();
            // The cast truncates, so 12.9 drops 12 and anything below 1 drops nothing. The bank
            // path deposits the full double.
            coins.dropCoins(store, commandBuffer, dropPosition, (long) totalValue);
        } else {
            // Fallback to bank deposit
            EcotaleAPI.depositAsync(playerUuid, totalValue, "Farming: " + cropName);
            // Show toast for bank deposits (no physical coin visual)
            RewardNotifier.sendRewardToast(playerRef, totalValue, cropName + "_crop");
        }

        // Record for anti-farm smoother
        incomeSmoother.recordIncome(playerUuid, totalValue);
        totalRewardsGiven.incrementAndGet();
        // This total records truncated values, so fractions from bank deposits are not counted.
        totalValueInjected.addAndGet((long) totalValue);

        JobsLogger.debug("[FARMING] %s → %.2f value (vip=%.2fx, smoother=%.2fx)",
            cropName, totalValue, vipMultiplier, smootherMult);
    }

    /**
     * Periodic cleanup.
     * Prunes stale per-player last-reward-time entries.
     */
    public void performCleanup() {
        // Evict entries older than 60s
        long now = System.nanoTime();
        // 60 s in nanoseconds. Entries that old are far past the 200 ms window and can no longer
        // block anything.
        lastRewardTime.entrySet().removeIf(e -> now - e.getValue() > 60_000_000_000L);
        rateLimiter.cleanup();
    }

    public void onPlayerLeave(UUID uuid) {
        // Drops per-player dedup and rate-limit state so a rejoining player starts fresh.
        lastRewardTime.remove(uuid);
        rateLimiter.resetBucket(uuid);
    }

    public long getTotalRewardsGiven() { return totalRewardsGiven.get(); }
    public long getTotalValueInjected() { return totalValueInjected.get(); }
    public long getRewardsBlocked() { return rewardsBlocked.get(); }
}
