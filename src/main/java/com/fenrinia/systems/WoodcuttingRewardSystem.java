/*
 * Pays players for breaking natural tree logs while their woodcutting job is active. Each break
 * event passes a chain of gates in handle: wood species detection, correct tool, active job, not
 * player-placed, per-player rate limit, tree scan size, felling-layer check, spatial cooldown and
 * drop chance. Surviving breaks get a value drawn from the species tier, scaled by size, tool,
 * VIP, complexity and smoother factors, then checked against a global injection cap. The payout is
 * either dropped as physical coins or deposited with a toast. Species results live in a static
 * cache shared by the event path and the scanner's neighbour test, and init must be given a
 * non-null config before anything pays.
 */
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
import com.fenrinia.util.BlockToolSpecs;
import com.fenrinia.util.JobsBlockOps;
import com.fenrinia.util.JobsLogger;
import com.fenrinia.util.RewardNotifier;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.components.PlacedByInteractionComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class WoodcuttingRewardSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    // Block IDs containing these substrings are never treated as tree log trunks.
    private static final Set<String> STRUCTURAL_KEYWORDS = Set.of(
        "stair", "stairs", "slab", "fence", "wall", "door", "gate",
        "trapdoor", "button", "pressure_plate", "lever", "sign", "banner",
        "lantern", "torch", "ladder", "rail", "shelf",
        "plank", "planks", "beam", "pillar", "column", "frame",
        "table", "chair", "bench", "carpet", "rug", "pane", "bars", "corner",
        "step", "half", "tile"
    );

    // ── Species Detection Cache ──

    // Ordered so compound suffixes strip before their shorter forms.
    private static final String[] SPECIES_STRIP_SUFFIXES = {
        "_branch_long", "_branch_short", "_branch",
        "_trunk_full", "_trunk",
        "_full",
        "_log", "_wood", "_bark",
        "stripped_", "log_", "wood_", "tree_"
    };

    // Cleared in init so config changes take effect.
    private static final ConcurrentHashMap<String, String> WOOD_GROUP_CACHE = new ConcurrentHashMap<>(128);
    /**
     * Once the cache holds this many ids, new ids are still resolved on every lookup but no longer
     * stored, so memory stays bounded while results stay correct.
     */
    private static final int MAX_CACHE_SIZE = 1000;

    // ── Diagnostics ──
    private static final Set<String> DISCOVERED_WOOD_GATHER_TYPES = ConcurrentHashMap.newKeySet();

    // ── Anti-Farm ──

    private static final int SPATIAL_COOLDOWN_RADIUS_XZ = 8;
    /**
     * A new tree counts as near the last paid one only when all three axis distances fall within
     * these radii; Y reaches further, so blocks higher or lower on a tall trunk still match.
     */
    private static final int SPATIAL_COOLDOWN_RADIUS_Y = 20;
    /**
     * The zone expires this many milliseconds after the last payout, measured with
     * System.currentTimeMillis.
     */
    private static final long SPATIAL_COOLDOWN_MS = 5000;

    // Packed as [x, y, z, timestamp_ms] for fast spatial distance checks on a fixed-size array.
    private final ConcurrentHashMap<UUID, long[]> playerLastTree = new ConcurrentHashMap<>();

    // ── Infrastructure ──

    private FenriNiaConfig.WoodcuttingConfig config;
    /**
     * Read once per payout in handle and fed the paid amount through recordIncome afterwards; its
     * settings come from init.
     */
    private final IncomeSmoother incomeSmoother = new IncomeSmoother();
    /**
     * Checked once per break, after every multiplier, just before coins drop or a deposit is made.
     */
    private final EconomyCap economyCap = new EconomyCap();
    /**
     * Consulted before the tree scan; a break that passes it can still earn nothing from later
     * gates.
     */
    private final RateLimiter rateLimiter;

    // ── Metrics ──

    private final AtomicLong totalRewardsGiven = new AtomicLong(0);
    /**
     * Summed from each payout truncated to a whole number, so a payout of 12.7 adds 12.
     */
    private final AtomicLong totalValueInjected = new AtomicLong(0);
    /**
     * Counts only rejections from the rate limiter, spatial cooldown, non-positive value and
     * economy cap; other early returns and missed drop rolls are not counted.
     */
    private final AtomicLong rewardsBlocked = new AtomicLong(0);
    private final AtomicLong totalTreesFelled = new AtomicLong(0);
    private final Set<String> warnedSpecies = ConcurrentHashMap.newKeySet();

    public WoodcuttingRewardSystem() {
        super(BreakBlockEvent.class);
        this.rateLimiter = new RateLimiter(60, 10);
    }

    /**
     * Passing null leaves config null, which makes handle return at once, and keeps the earlier
     * caches and settings untouched because the method returns before clearing them.
     */
    public void init(FenriNiaConfig.WoodcuttingConfig config) {
        this.config = config;
        if (config == null) {
            JobsLogger.warn("[WoodcuttingRewardSystem] Config is null — system DISABLED");
            return;
        }
        // The cache is static, so this also drops entries that any other instance of this system
        // had stored.
        WOOD_GROUP_CACHE.clear();
        warnedSpecies.clear();
        playerLastTree.clear();

        // The security section drives both the smoother's on/off flag and the cap's hourly
        // ceiling.
        incomeSmoother.configure(1500L, 30, 0.05f, config.getSecurity().isAntiFarmEnabled());
        economyCap.configure(config.getSecurity().getMaxGlobalInjectionPerHour(), true);
        JobsLogger.info("[WoodcuttingRewardSystem] Initialized with %d tree species, IncomeSmoother enabled=%s",
            config.getTrees().size(), config.getSecurity().isAntiFarmEnabled());
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches entities with a Player component; PlayerRef is still checked in handle because
        // this query does not require it.
        return Player.getComponentType();
    }

    /**
     * Any failed check returns with no payment. The rate limiter runs before the flood scan, so
     * throttled breaks never trigger a scan.
     */
    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
        if (event.isCancelled()) {
            JobsLogger.debug("[WOOD-BISECT] skip event cancelled");
            return;
        }
        if (config == null || !config.isEnabled()) {
            JobsLogger.debug("[WOOD-BISECT] skip config disabled");
            return;
        }

        BlockType blockType = event.getBlockType();
        if (blockType == null) {
            JobsLogger.debug("[WOOD-BISECT] skip blockType null");
            return;
        }
        String blockId = blockType.getId();

        // Null means the block is not a log; otherwise the species string also selects the reward
        // tier and serves as the expected group in the scanner's neighbour test.
        String woodGroup = resolveWoodGroup(blockType, blockId);
        if (woodGroup == null) {
            JobsLogger.debug("[WOOD-BISECT] skip woodGroup null for %s", blockId);
            return;
        }

        Vector3i targetBlock = event.getTargetBlock();

        // Requires a held tool whose spec is correct for this block.
        ItemStack itemInHand = event.getItemInHand();
        Item heldItem = itemInHand != null ? itemInHand.getItem() : null;

        ItemTool tool = heldItem != null ? heldItem.getTool() : null;
        if (tool == null) {
            JobsLogger.debug("[WOOD-BISECT] skip no tool in hand");
            return;
        }

        // A spec flagged incorrect means the wrong tool for this block; a matching spec's quality
        // later feeds the tool multiplier.
        ItemToolSpec spec = BlockToolSpecs.forBlock(heldItem, blockType, tool);
        if (spec == null || spec.isIncorrect()) {
            JobsLogger.debug("[WOOD-BISECT] skip tool spec mismatch");
            return;
        }

        Player player = archetypeChunk.getComponent(index, Player.getComponentType());
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (player == null || playerRef == null) {
            JobsLogger.debug("[WOOD-BISECT] skip player component null");
            return;
        }

        UUID playerUuid = playerRef.getUuid();

        if (!JobSelectorManager.isJobActiveFor(playerUuid, JobType.WOODCUTTING)) {
            JobsLogger.debug("[WOOD-BISECT] skip job selector inactive");
            return;
        }

        World world = player.getWorld();

        // Player-placed wood does not count as a tree.
        if (isPlayerPlacedBlock(world, targetBlock)) {
            JobsLogger.debug("[WOOD-BISECT] skip player-placed wood");
            return;
        }

        if (!rateLimiter.tryAcquire(playerUuid)) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        // The scanner reads live block types from this world through the lambda and is given
        // maxTreeBlocks from config.
        TreeScanner scanner = new TreeScanner(
            (x, y, z) -> JobsBlockOps.getBlockType(world, x, y, z),
            config.getMaxTreeBlocks()
        );
        // isSameWoodGroup is the neighbour test, compared against the species of the broken block.
        TreeScanner.TreeScanResult scanResult = scanner.scan(
            targetBlock.x, targetBlock.y, targetBlock.z,
            woodGroup, this::isSameWoodGroup);

        // Example: with a minimum of 4, a cluster of 3 connected logs returns here without a
        // reward.
        if (scanResult.getBlockCount() < config.getMinTreeBlocks()) {
            JobsLogger.debug("[WOOD-BISECT] skip min blocks %d < %d",
                    scanResult.getBlockCount(), config.getMinTreeBlocks());
            return;
        }

        // Felling blow: skip when more than one scanned block lies on the target's Y level
        // (Y is packed in bits 21-41 of each position).
        long[] scannedPositions = scanResult.getScannedPositions();
        if (scannedPositions != null) {
            // Example: target y 64 gives 64 << 21; scanned positions at y 63, 64 and 64 make
            // sameYCount 2 and skip, while a single-block column gives 1 and continues.
            long targetYBits = ((long)(targetBlock.y & 0x1FFFFF)) << 21;
            long yMask = 0x1FFFFFL << 21;
            int sameYCount = 0;
            for (long pos : scannedPositions) {
                if ((pos & yMask) == targetYBits) {
                    sameYCount++;
                }
            }
            if (sameYCount > 1) {
                JobsLogger.debug("[WOOD-BISECT] skip felling blow sameY=%d", sameYCount);
                return;
            }
        }

        // Runs after the scan and size checks, so only breaks of qualifying trees are counted as
        // blocked here.
        if (isNearRecentTree(playerUuid, targetBlock)) {
            rewardsBlocked.incrementAndGet();
            return;
        }
        TierConfig tier = config.getTreeReward(woodGroup);

        int baseDropChance = tier.getDropChance();
        int vipChanceBonus = Main.CONFIG.get().getVipMultipliers().calculateChanceBonus(player.getPlayerRef());

        // Cap at 100 with additive bonuses
        int effectiveDropChance = Math.min(baseDropChance + vipChanceBonus, 100);

        // Example: base 40 plus bonus 10 gives 50; nextInt(100) yields 0–99 and only rolls 0–49
        // continue. At 100 no roll is made.
        if (effectiveDropChance < 100) {
            int roll = ThreadLocalRandom.current().nextInt(100);
            if (roll >= effectiveDropChance) {
                return;
            }
        }

        // Randomize within the tier's range.
        double baseValue = tier.getMinValue();
        // Example: min 2.0 and max 5.0 give a uniform value in [2.0, 5.0); equal bounds skip the
        // random draw and pay exactly min.
        double range = tier.getMaxValue() - tier.getMinValue();
        if (range > 0) {
            baseValue += ThreadLocalRandom.current().nextDouble() * range;
        }

        // Each block adds 0.1× to the size bonus, with the bonus capped at 3× (30 blocks).
        float sizeMult = 1.0f + Math.min(scanResult.getBlockCount() * 0.1f, 3.0f);

        FenriNiaConfig.ToolQualityConfig toolQualityConfig = config.getToolQuality();
        float toolMultiplier = toolQualityConfig.calculateMultiplier(spec.getQuality());

        float vipMultiplier = Main.CONFIG.get().getVipMultipliers().calculateMultiplier(player.getPlayerRef());
        float complexMult = 1.0f + scanResult.getComplexityBonus();
        float smootherMult = incomeSmoother.getMultiplier(playerUuid);

        // Factors multiply: a 20-block tree (size 3.0) with tool 1.2, VIP 1.0, complexity 1.0 and
        // smoother 0.9 gives 3.24, so a base of 2.5 pays 8.1. A 40-block tree still gets size 4.0
        // because the bonus stops at 3.0.
        float totalMultiplier = sizeMult * toolMultiplier * vipMultiplier * complexMult * smootherMult;
        double totalValue = baseValue * totalMultiplier;

        // A zero factor or a zero-valued tier ends here and counts as blocked, rather than paying
        // nothing.
        if (totalValue <= 0) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        // When the cap refuses, no coins move, the smoother is not fed and no cooldown is
        // recorded.
        if (!economyCap.tryInject(totalValue)) {
            rewardsBlocked.incrementAndGet();
            return;
        }

        // Center drop position on the block for clean coin spawn
        Vector3d dropPosition = new Vector3d(
            targetBlock.x + 0.5, targetBlock.y + 0.5, targetBlock.z + 0.5);

        // Physical coins receive the value truncated to whole units (8.1 drops 8); the deposit
        // path keeps the fraction and sends a toast instead.
        if (EcotaleAPI.isPhysicalCoinsAvailable()) {
            PhysicalCoinsProvider coins = EcotaleAPI.getPhysicalCoins();
            coins.dropCoins(store, commandBuffer, dropPosition, (long) totalValue);
        } else {
            EcotaleAPI.depositAsync(
                playerUuid,
                totalValue,
                "Woodcutting: " + woodGroup
            );
            RewardNotifier.sendRewardToast(playerRef, totalValue, woodGroup + "_tree");
        }

        // Bookkeeping runs only after a payout, so misses and blocked breaks neither feed the
        // smoother nor start the spatial cooldown.
        incomeSmoother.recordIncome(playerUuid, totalValue);
        recordTreeReward(playerUuid, targetBlock);

        totalRewardsGiven.incrementAndGet();
        totalValueInjected.addAndGet((long) totalValue);
        totalTreesFelled.incrementAndGet();

        JobsLogger.debug(
            "[WOODCUTTING] %s (%s) → %d blocks, %.2f value (size=%.2fx, tool=%.2fx, vip=%.2fx, complex=%.2fx, smoother=%.2fx)",
            blockId, woodGroup, scanResult.getBlockCount(), totalValue,
            sizeMult, toolMultiplier, vipMultiplier, complexMult, smootherMult
        );
    }

    /** Returns true if playerUuid broke a tree within the spatial cooldown zone of pos. */
    private boolean isNearRecentTree(UUID playerUuid, Vector3i pos) {
        long[] last = playerLastTree.get(playerUuid);
        if (last == null) return false;
        long elapsed = System.currentTimeMillis() - last[3];
        if (elapsed > SPATIAL_COOLDOWN_MS) return false;
        // The int casts are exact because stored values came from int coordinates. Example: last
        // payout at (100, 64, 200) three seconds ago and a break at (106, 80, 195) give 6, 16 and
        // 5, all inside, so it is blocked; after 5000 ms it passes.
        int dx = Math.abs(pos.x - (int) last[0]);
        int dy = Math.abs(pos.y - (int) last[1]);
        int dz = Math.abs(pos.z - (int) last[2]);
        return dx <= SPATIAL_COOLDOWN_RADIUS_XZ
            && dy <= SPATIAL_COOLDOWN_RADIUS_Y
            && dz <= SPATIAL_COOLDOWN_RADIUS_XZ;
    }

    /**
     * One entry per player, overwritten by each payout, so only the most recent tree defines the
     * zone.
     */
    private void recordTreeReward(UUID playerUuid, Vector3i pos) {
        playerLastTree.put(playerUuid, new long[]{pos.x, pos.y, pos.z, System.currentTimeMillis()});
    }

    /** Caches detected wood groups per block id; an empty string marks non-wood blocks. */
    private String resolveWoodGroup(BlockType blockType, String blockId) {
        // ConcurrentHashMap rejects null values, hence the empty-string marker for ids already
        // found to be non-wood.
        String cached = WOOD_GROUP_CACHE.get(blockId);
        if (cached != null) return cached.isEmpty() ? null : cached;
        String resolved = detectWoodGroup(blockType, blockId);
        if (WOOD_GROUP_CACHE.size() < MAX_CACHE_SIZE) {
            WOOD_GROUP_CACHE.put(blockId, resolved != null ? resolved : "");
        }
        return resolved;
    }

    /**
     * Custom mappings use the exact-case id and are checked before the structural filter, so a
     * configured id counts even if it contains a word like plank. Next, a block group mentioning
     * log, wood, tree or trunk marks wood; failing that, the id itself must match a log-like
     * pattern.
     */
    private String detectWoodGroup(BlockType blockType, String blockId) {
        String lower = blockId.toLowerCase();

        Map<String, String> customBlocks = config.getCustomWoodBlocks();
        if (customBlocks != null && !customBlocks.isEmpty()) {
            String custom = customBlocks.get(blockId);
            if (custom != null) return custom;
        }

        // Structural wood blocks never count as tree logs.
        if (isStructuralBlock(lower)) return null;

        String group = blockType.getGroup();
        if (group != null) {
            String groupLower = group.toLowerCase();
            if (groupLower.contains("log") || groupLower.contains("wood")
                    || groupLower.contains("tree") || groupLower.contains("trunk")) {
                String species = extractSpecies(lower, groupLower);
                logGatherTypeDiscovery(blockType, blockId, species);
                return species;
            }
        }

        // Fallback for blocks without a wood-like group; ids such as oak_planks were already
        // rejected by the structural filter.
        if (lower.contains("_log") || lower.contains("_wood") || lower.contains("_trunk")
                || lower.contains("_branch")
                || lower.startsWith("log_") || lower.contains("tree_trunk")
                || lower.contains("stripped_log")) {
            String species = extractSpecies(lower, null);
            logGatherTypeDiscovery(blockType, blockId, species);
            return species;
        }

        return null;
    }

    /**
     * Example: Wood_Oak_Trunk lowers to wood_oak_trunk, loses wood_ and _trunk, and becomes Oak.
     * oak_log_2 loses _log to give oak_2, and the trailing-digit rule drops _2, giving Oak.
     * Suffixes are removed wherever they occur, not only at the end.
     */
    private String extractSpecies(String lowerBlockId, String groupHint) {
        String id = lowerBlockId;
        int colonIdx = id.indexOf(':');
        if (colonIdx >= 0) id = id.substring(colonIdx + 1);
        if (id.startsWith("wood_")) id = id.substring(5);

        for (String suffix : SPECIES_STRIP_SUFFIXES) {
            id = id.replace(suffix, "");
        }

        id = id.replaceAll("_?\\d+$", "");
        id = id.replace("_", "");

        // An id made only of strippable parts, such as log_, falls back to the shared species
        // Wood.
        if (id.isEmpty()) return "Wood";
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /**
     * Logs each breaking gather type the first time any wood block shows it; the static set is not
     * cleared by init, so this happens once per server run.
     */
    private void logGatherTypeDiscovery(BlockType blockType, String blockId, String species) {
        BlockGathering gathering = blockType.getGathering();
        if (gathering == null) return;
        BlockBreakingDropType breaking = gathering.getBreaking();
        if (breaking == null) return;
        String gatherType = breaking.getGatherType();
        if (gatherType != null && DISCOVERED_WOOD_GATHER_TYPES.add(gatherType)) {
            JobsLogger.info("[Woodcutting] New gatherType discovered: '%s' for block '%s' (species=%s)",
                gatherType, blockId, species);
        }
    }

    /**
     * Plain substring match on the lowercased id, so any id containing a keyword, such as
     * birch_wall_log, is excluded.
     */
    private boolean isStructuralBlock(String lowerBlockId) {
        for (String keyword : STRUCTURAL_KEYWORDS) {
            if (lowerBlockId.contains(keyword)) return true;
        }
        return false;
    }

    // ── Block Placement Tracking ──

    // Looks up a PlacedByInteractionComponent on the chunk holding the block.
    private boolean isPlayerPlacedBlock(World world, Vector3i blockPosition) {
        // Any exception or missing chunk reference is treated as natural wood, so the break moves
        // on to the next gate.
        try {
            Store<ChunkStore> chunkStore = world.getChunkStore().getStore();
            // The chunk index uses only X and Z; the component is read from the chunk entity
            // covering that column.
            long chunkIndex = ChunkUtil.indexChunkFromBlock(blockPosition.x, blockPosition.z);
            Ref<ChunkStore> chunkRef = chunkStore.getExternalData().getChunkReference(chunkIndex);
            if (chunkRef == null || !chunkRef.isValid()) return false;
            PlacedByInteractionComponent placed = chunkStore.getComponent(chunkRef,
                PlacedByInteractionComponent.getComponentType());
            return placed != null;
        } catch (Exception e) {
            JobsLogger.debug("[Woodcutting] PlacedByInteraction check failed at %s: %s", blockPosition, e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same cache and empty-string rule as resolveWoodGroup, but compares ignoring case;
     * ids missing from the asset map return false and are not cached.
     */
    private boolean isSameWoodGroup(String neighborBlockId, String expectedGroup) {
        String cached = WOOD_GROUP_CACHE.get(neighborBlockId);
        if (cached != null) {
            return !cached.isEmpty() && cached.equalsIgnoreCase(expectedGroup);
        }
        BlockType neighborType = BlockType.getAssetMap().getAsset(neighborBlockId);
        if (neighborType == null) return false;
        String resolvedGroup = detectWoodGroup(neighborType, neighborBlockId);
        if (WOOD_GROUP_CACHE.size() < MAX_CACHE_SIZE) {
            WOOD_GROUP_CACHE.put(neighborBlockId, resolvedGroup != null ? resolvedGroup : "");
        }
        return resolvedGroup != null && resolvedGroup.equalsIgnoreCase(expectedGroup);
    }

    /**
     * Counters for reporting; init never resets them.
     */
    public long getTotalRewardsGiven() { return totalRewardsGiven.get(); }
    public long getTotalValueInjected() { return totalValueInjected.get(); }
    public long getRewardsBlocked() { return rewardsBlocked.get(); }
    public long getTotalTreesFelled() { return totalTreesFelled.get(); }
}
