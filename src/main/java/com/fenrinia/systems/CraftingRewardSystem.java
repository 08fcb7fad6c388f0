/*
 * Listens for finished crafts on player entities and pays a reward for mapped items. The crafted
 * item id is looked up in CraftingMappingsConfig to get a tier name, and that name is looked up in
 * the section's Tiers to get a TierConfig. The player then passes the job check and the payout
 * gate before RewardPayout pays at their position. init must run first: while its inputs are null,
 * every event is ignored. The counters read back from the same payout helper.
 */
package com.fenrinia.systems;

import com.fenrinia.config.CraftingMappingsConfig;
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
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Crafter reward system — pays for crafted items.
 *
 * - The crafted item picks the tier through CraftingMappings.json; unmapped items pay nothing.
 * - The value is multiplied by the crafted quantity.
 * - Reward checks gated behind JobSelectorManager.isJobActiveFor().
 */
public class CraftingRewardSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Post> {

    /**
     * Both stay null if init was given nulls, which keeps handle returning early.
     */
    private FenriNiaConfig.CraftingConfig config;
    private CraftingMappingsConfig mappings;
    /**
     * One helper per system, shared across all events this system handles.
     */
    private final RewardPayout payout = new RewardPayout();

    public CraftingRewardSystem() {
        super(CraftRecipeEvent.Post.class);
    }

    public void init(FenriNiaConfig.CraftingConfig config, CraftingMappingsConfig mappings) {
        this.config = config;
        this.mappings = mappings;
        // The fields are assigned before this check, so a null input still replaces them, and the
        // payout helper is then left unconfigured.
        if (config == null || mappings == null) {
            JobsLogger.warn("[CraftingRewardSystem] Config is null — system DISABLED");
            return;
        }
        // Hands the section's Security settings to the payout helper; this is skipped when either
        // input is null.
        payout.configure(config.getSecurity());
        JobsLogger.info("[CraftingRewardSystem] Initialized with %d tiers, %d item mappings",
            config.getTiers().size(), mappings.getMappings().size());
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities carrying PlayerRef are matched, so craft events from other entities never
        // reach handle.
        return PlayerRef.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull CraftRecipeEvent.Post event) {
        // Cancelled Post events pay nothing.
        if (event.isCancelled()) return;
        // The Enabled flag is read on every event, so the section's switch takes effect without
        // re-running init.
        if (config == null || mappings == null || !config.isEnabled()) return;

        ItemStack crafted = event.getCraftedItem();
        // A missing or empty stack pays nothing.
        if (crafted == null || crafted.isEmpty()) return;

        String itemId = crafted.getItemId();
        // Exact item-id match: with the defaults, "Bench_WorkBench" gives "Basic" and any unmapped
        // item gives null and no reward.
        String tierName = itemId != null ? mappings.getMappings().get(itemId) : null;
        if (tierName == null) return;
        TierConfig tier = config.getTiers().get(tierName);
        // A mapping that names a missing tier logs a warning on every such craft, not just once.
        if (tier == null) {
            JobsLogger.warn("[CraftingRewardSystem] Tier '%s' for item %s is not configured", tierName, itemId);
            return;
        }

        // Read from the matched chunk at this index; a null here pays nothing.
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) return;

        UUID playerUuid = playerRef.getUuid();
        // Checked before tryAcquire, so tryAcquire is never called for players whose crafting job
        // is inactive.
        if (!JobSelectorManager.isJobActiveFor(playerUuid, JobType.CRAFTING)) return;
        // When tryAcquire returns false nothing is paid, and the event ends here.
        if (!payout.tryAcquire(playerUuid)) return;

        // The crafted quantity is passed as the count and the label names the item, for example
        // "Crafting: Bench_WorkBench".
        payout.pay(store, commandBuffer, playerRef, tier, crafted.getQuantity(), RewardPayout.dropPositionAt(playerRef),
            "Crafting: " + itemId);
    }

    /**
     * All three counters come straight from the payout helper.
     */
    public long getTotalRewardsGiven() { return payout.getTotalRewardsGiven(); }
    public long getTotalValueInjected() { return payout.getTotalValueInjected(); }
    public long getRewardsBlocked() { return payout.getRewardsBlocked(); }
}
