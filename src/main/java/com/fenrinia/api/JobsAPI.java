/*
 * Exposes read-only job queries for other plugins by delegating to the running plugin's job
 * selector manager and summing counters from its reward systems. Every public query except
 * isAvailable first calls checkAvailable, so callers get an IllegalStateException rather than a
 * null dereference when the plugin instance is absent, and isAvailable lets them test for this
 * first. Player queries load the selection through the manager and fall back to empty results when
 * none exists.
 */
package com.fenrinia.api;

import com.fenrinia.Main;
import com.fenrinia.selector.JobSelectorManager;
import com.fenrinia.selector.JobType;
import com.fenrinia.selector.PlayerJobSelection;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Public API for FenriNia.
 * For use by external plugins that need to query job information.
 */
public final class JobsAPI {

    private JobsAPI() {
    }

    /**
     * True once the plugin's singleton instance is set, so external code can call this to avoid
     * the exception the other methods throw.
     */
    public static boolean isAvailable() {
        return Main.getInstance() != null;
    }

    private static void checkAvailable() {
        if (!isAvailable()) {
            throw new IllegalStateException("JobsAPI: FenriNia not loaded");
        }
    }

    public static JobType[] getAllJobTypes() {
        checkAvailable();
        return JobType.values();
    }

    /**
     * Returns null when the key matches no job type.
     */
    @Nullable
    public static JobType getJobType(String configKey) {
        checkAvailable();
        return JobType.fromConfigKey(configKey);
    }

    public static boolean isJobActive(@Nonnull UUID playerUuid, @Nonnull JobType job) {
        checkAvailable();
        return getManager().isJobActive(playerUuid, job);
    }

    /**
     * loadPlayer may return null, and that case yields an immutable empty set rather than null.
     */
    public static Set<JobType> getActiveJobs(@Nonnull UUID playerUuid) {
        checkAvailable();
        PlayerJobSelection selection = getManager().loadPlayer(playerUuid);
        return selection != null ? selection.getActiveJobs() : Set.of();
    }

    /**
     * Mirrors getActiveJobs: a missing selection counts as 0 active jobs.
     */
    public static int getActiveJobCount(@Nonnull UUID playerUuid) {
        checkAvailable();
        PlayerJobSelection selection = getManager().loadPlayer(playerUuid);
        return selection != null ? selection.activeCount() : 0;
    }

    // ========== STATISTICS ==========

    /**
     * Gets total rewards given across all job systems.
     */
    public static long getTotalRewardsGiven() {
        // Each of the five reward systems is added only if present, so an absent system
        // contributes nothing rather than failing; with none present the result is 0.
        checkAvailable();
        long total = 0;
        Main m = Main.getInstance();
        if (m.getMobRewardSystem() != null) total += m.getMobRewardSystem().getTotalRewardsGiven();
        if (m.getMiningRewardSystem() != null) total += m.getMiningRewardSystem().getTotalRewardsGiven();
        if (m.getWoodcuttingRewardSystem() != null) total += m.getWoodcuttingRewardSystem().getTotalRewardsGiven();
        if (m.getFarmingRewardSystem() != null) total += m.getFarmingRewardSystem().getTotalRewardsGiven();
        if (m.getCraftingRewardSystem() != null) total += m.getCraftingRewardSystem().getTotalRewardsGiven();
        return total;
    }

    /**
     * Gets total value injected across all job systems.
     */
    public static long getTotalValueInjected() {
        checkAvailable();
        long total = 0;
        Main m = Main.getInstance();
        if (m.getMobRewardSystem() != null) total += m.getMobRewardSystem().getTotalValueInjected();
        if (m.getMiningRewardSystem() != null) total += m.getMiningRewardSystem().getTotalValueInjected();
        if (m.getWoodcuttingRewardSystem() != null) total += m.getWoodcuttingRewardSystem().getTotalValueInjected();
        if (m.getFarmingRewardSystem() != null) total += m.getFarmingRewardSystem().getTotalValueInjected();
        if (m.getCraftingRewardSystem() != null) total += m.getCraftingRewardSystem().getTotalValueInjected();
        return total;
    }

    /**
     * Gets total rewards blocked across all job systems.
     */
    public static long getRewardsBlocked() {
        // Same null-skipping sum as the two statistics above, over the blocked counters.
        checkAvailable();
        long total = 0;
        Main m = Main.getInstance();
        if (m.getMobRewardSystem() != null) total += m.getMobRewardSystem().getRewardsBlocked();
        if (m.getMiningRewardSystem() != null) total += m.getMiningRewardSystem().getRewardsBlocked();
        if (m.getWoodcuttingRewardSystem() != null) total += m.getWoodcuttingRewardSystem().getRewardsBlocked();
        if (m.getFarmingRewardSystem() != null) total += m.getFarmingRewardSystem().getRewardsBlocked();
        if (m.getCraftingRewardSystem() != null) total += m.getCraftingRewardSystem().getRewardsBlocked();
        return total;
    }

    /**
     * Dereferences the instance without a null check, so it must only be reached after
     * checkAvailable has passed.
     */
    private static JobSelectorManager getManager() {
        return Main.getInstance().getJobSelectorManager();
    }
}
