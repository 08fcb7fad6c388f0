/*
 * Pays the player who dealt the killing blow to an NPC, using the NPC's role to choose a tier.
 * init must run first, and a null config leaves every death ignored. On each death the handler
 * keeps only kills by a valid player entity with the mob job active and a free rate token. It then
 * maps the role to a tier name, falling back to the default tier, and scales the roll by the
 * anti-farm multiplier for that player and role. Roles paid at the default tier collect in
 * pendingMappings, and flushPendingMappingsNow moves them into the saved tier mappings.
 */
package com.fenrinia.systems;

import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierConfig;
import com.fenrinia.config.TierMappingsConfig;
import com.fenrinia.security.AntiFarmSystem;
import com.fenrinia.selector.JobSelectorManager;
import com.fenrinia.selector.JobType;
import com.fenrinia.util.JobsLogger;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Mob kill reward system — pays the player who killed an NPC.
 *
 * - The NPC role picks the tier through TierMappings.json; an unmapped role is paid at the
 *   default tier and kept as a pending mapping until the next flush writes it to the file.
 * - AntiFarmSystem scales the value down for repeated kills of the same role.
 * - Reward checks gated behind JobSelectorManager.isJobActiveFor().
 */
public class MobRewardSystem extends DeathSystems.OnDeathSystem {

    private FenriNiaConfig.MobKillsConfig config;
    /**
     * May be null, in which case every role takes the default tier and is queued as pending.
     */
    private TierMappingsConfig mappings;
    private final AntiFarmSystem antiFarmSystem = new AntiFarmSystem();
    private final RewardPayout payout = new RewardPayout();
    // Roles killed without a mapping -> the tier they were paid at.
    private final ConcurrentHashMap<String, String> pendingMappings = new ConcurrentHashMap<>();

    public void init(FenriNiaConfig.MobKillsConfig config, TierMappingsConfig mappings) {
        this.config = config;
        this.mappings = mappings;
        if (config == null) {
            JobsLogger.warn("[MobRewardSystem] Config is null — system DISABLED");
            return;
        }
        payout.configure(config.getSecurity());
        // Only the last argument comes from config; the others are fixed here.
        antiFarmSystem.configure(5, 0.5f, 0.05f, 10, true, config.getSecurity().isAntiFarmEnabled());
        JobsLogger.info("[MobRewardSystem] Initialized with %d tiers, %d role mappings, default tier %s",
            config.getTiers().size(), mappings != null ? mappings.getMappings().size() : 0, config.getDefaultTier());
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return NPCEntity.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (config == null || !config.isEnabled()) return;

        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null || npc.getRoleName() == null) return;

        // Only deaths dealt by an entity that is a player pay
        Damage damage = component.getDeathInfo();
        // Deaths that carry no death info, or whose source is not an entity, pay nothing.
        if (damage == null || !(damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> killerRef = source.getRef();
        if (killerRef == null || !killerRef.isValid()) return;
        PlayerRef playerRef = store.getComponent(killerRef, PlayerRef.getComponentType());
        // A killer without a PlayerRef, such as another NPC, pays nothing.
        if (playerRef == null) return;

        UUID playerUuid = playerRef.getUuid();
        if (!JobSelectorManager.isJobActiveFor(playerUuid, JobType.MOB_KILLS)) return;
        // The token is taken before the tier lookup, so a kill whose tier turns out to be
        // unconfigured has still used one.
        if (!payout.tryAcquire(playerUuid)) return;

        String role = npc.getRoleName();
        String tierName = mappings != null ? mappings.getMappings().get(role) : null;
        if (tierName == null) {
            tierName = config.getDefaultTier();
            // putIfAbsent keeps the first tier queued for a role; later kills of that role don't
            // overwrite it.
            pendingMappings.putIfAbsent(role, tierName);
        }
        TierConfig tier = config.getTiers().get(tierName);
        if (tier == null) {
            JobsLogger.warn("[MobRewardSystem] Tier '%s' for role %s is not configured", tierName, role);
            // The role stays queued even though nothing is paid.
            return;
        }

        float antiFarmMult = antiFarmSystem.recordKillAndGetMultiplier(playerUuid, role);
        // Coins drop at the centre of the block the killer stands in, not where the NPC died.
        payout.pay(store, commandBuffer, playerRef, tier, antiFarmMult, RewardPayout.dropPositionAt(playerRef),
            "Mob kill: " + role);
    }

    /**
     * Writes the pending roles into TierMappings.json. Nothing pending: no write.
     */
    public void flushPendingMappingsNow() {
        if (pendingMappings.isEmpty()) return;
        // Writes into the mappings held by Main.TIER_MAPPINGS, not through the mappings field set
        // by init.
        Map<String, String> target = Main.TIER_MAPPINGS.get().getMappings();
        int added = 0;
        for (String role : pendingMappings.keySet()) {
            // remove returns null if another flush already took the role, and roles queued during
            // the loop may be left for the next flush.
            String tierName = pendingMappings.remove(role);
            // A role the file already maps keeps its tier and isn't counted in added.
            if (tierName != null && target.putIfAbsent(role, tierName) == null) {
                added++;
            }
        }
        // The save runs whenever something was pending, even if added ends at zero.
        Main.TIER_MAPPINGS.save();
        JobsLogger.info("[MobRewardSystem] Added %d new role mappings to TierMappings.json", added);
    }

    public long getTotalRewardsGiven() { return payout.getTotalRewardsGiven(); }
    public long getTotalValueInjected() { return payout.getTotalValueInjected(); }
    public long getRewardsBlocked() { return payout.getRewardsBlocked(); }
}
