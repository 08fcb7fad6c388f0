/*
 * Renders a player's job selector page and applies clicks on it without rebuilding the page. build
 * appends one row template per job in the configured available-jobs list. Each row is addressed as
 * "#JobList[i]" and is bound to an "Action" value of "Toggle:<configKey>". handleDataEvent decodes
 * that value through JobSelectorData, asks JobSelectorManager to toggle the job, and sends only
 * the slot counter and the affected row statuses back. Row indices depend on the available-jobs
 * list keeping the order it had in build, because later updates find a row with indexOf on a
 * freshly read list.
 */
package com.fenrinia.selector;

import com.ecotale.api.EcotaleAPI;
import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierConfig;
import com.fenrinia.util.JobsLogger;
import com.fenrinia.util.TranslationHelper;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Custom UI page for the Job Selector GUI.
 *
 * Features:
 * - List of all available jobs
 * - Each row = 1 player event -> partial DOM update
 * - No full rebuild when toggling a job
 * - Active slots counter
 */
public class JobSelectorGui extends InteractiveCustomUIPage<JobSelectorGui.JobSelectorData> {

    /**
     * Supplies the UUID used for every selection lookup and the context for each translation
     * through t.
     */
    private final PlayerRef playerRef;
    /**
     * Used for the permission-based slot limit in getMaxSlots and for the VIP multiplier and
     * chance bonus lookups.
     */
    private final Player player;
    /**
     * Owns the cached selections; every active or inactive status shown on the page is read back
     * from it.
     */
    private final JobSelectorManager manager;

    /** Incoming event data from the UI */
    public static class JobSelectorData {
        /**
         * The event bindings in build use the literal "Action" rather than this constant, so the
         * two must stay equal or no events will decode.
         */
        static final String KEY_ACTION = "Action";

        /**
         * Decodes the single "Action" string from a client event into the action field; any other
         * keys in the event are not mapped.
         */
        public static final BuilderCodec<JobSelectorData> CODEC =
                BuilderCodec.<JobSelectorData>builder(JobSelectorData.class, JobSelectorData::new)
                        .append(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                                (data, value, extra) -> data.action = value,
                                (data, extra) -> data.action)
                        .add()
                        .build();

        private String action;

        public String getAction() {
            return action;
        }
    }

    /**
     * Trims the selection to the current slot limit before the first build, so the counter and the
     * row statuses already reflect any jobs removed for lost slots.
     */
    public JobSelectorGui(PlayerRef playerRef, Player player, JobSelectorManager manager) {
        super(playerRef, CustomPageLifetime.CanDismiss, JobSelectorData.CODEC);
        this.playerRef = playerRef;
        this.player = player;
        this.manager = manager;

        // Enforce slot limit on open
        manager.enforceSlotLimit(playerRef.getUuid(), player);
    }

    @Override
    public void build(@NonNullDecl Ref<EntityStore> ref,
                      @NonNullDecl UICommandBuilder cmd,
                      @NonNullDecl UIEventBuilder events,
                      @NonNullDecl Store<EntityStore> store) {
        // The page template must be appended before any "#..." selectors are set, because those
        // selectors point at elements inside it.
        cmd.append("Pages/FenriNia_JobSelector.ui");

        UUID playerId = playerRef.getUuid();
        FenriNiaConfig.JobSelectorConfig config = Main.CONFIG.get().getJobSelector();
        List<JobType> availableJobs = config.getAvailableJobsList();

        // Header
        cmd.set("#Title.Text", t("selector.title", "Job Selector"));
        cmd.set("#Subtitle.Text", t("selector.subtitle", "Click a row to switch"));

        // Active slots counter
        int active = countActive(playerId, availableJobs);
        // maxSlots comes from permissions and the config, not from the selection, so the counter
        // can read for example "Slots: 3 / 2" only if enforceSlotLimit did not trim the selection.
        int maxSlots = manager.getMaxSlots(player);
        cmd.set("#ActiveCounter.Text",
                t("selector.counter", "Slots: {0} / {1}", active, maxSlots));

        // Close button
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseBtn",
                EventData.of("Action", "Close"), false);

        // Column labels (static, set once)
        cmd.set("#ColJob.Text", t("selector.col.job", "JOB"));
        cmd.set("#ColReward.Text", t("selector.col.reward", "REWARD"));
        cmd.set("#ColBonuses.Text", t("selector.col.bonuses", "BONUSES"));
        cmd.set("#ColStatus.Text", t("selector.col.status", "STATUS"));

        // Build job list
        cmd.clear("#JobList");
        // The loop index becomes the row selector, so row i always shows availableJobs.get(i). The
        // clear call above keeps the indices starting at 0 on every rebuild.
        for (int i = 0; i < availableJobs.size(); i++) {
            JobType job = availableJobs.get(i);
            cmd.append("#JobList", "Pages/FenriNia_JobRow.ui");

            // updateRowStatus rebuilds this same "#JobList[index]" string later, so both formats
            // must stay identical.
            String row = "#JobList[" + i + "]";
            populateRow(cmd, row, job, playerId, config);

            // Row click -> Toggle:jobKey
            events.addEventBinding(CustomUIEventBindingType.Activating, row,
                    EventData.of("Action", "Toggle:" + job.configKey()), false);
        }

        // VIP info bar
        buildVipBar(cmd, playerId);
    }

    /**
     * Accepts only "Close" and "Toggle:<key>" actions. A null action or any other string is
     * ignored.
     */
    @Override
    public void handleDataEvent(@NonNullDecl Ref<EntityStore> ref,
                                @NonNullDecl Store<EntityStore> store,
                                @NonNullDecl JobSelectorData data) {
        super.handleDataEvent(ref, store, data);

        if (data.getAction() == null) {
            return;
        }

        // Close page
        if ("Close".equals(data.getAction())) {
            close();
            return;
        }

        // Toggle job
        if (data.getAction().startsWith("Toggle:")) {
            // For example, "Toggle:mob_kills" gives "mob_kills". fromConfigKey matches
            // case-insensitively and returns null for unknown keys, which are dropped.
            String jobKey = data.getAction().substring("Toggle:".length());
            JobType job = JobType.fromConfigKey(jobKey);

            if (job == null) {
                return;
            }

            // toggleJob enforces the 500 ms cooldown, the slot limit and the available-jobs set.
            // Every result not filtered out below, including SWAPPED, leads to a partial update.
            ToggleOutcome outcome = manager.toggleJob(playerRef.getUuid(), job, player);

            // Cooldown, unavailable or no change: ignore silently
            if (outcome.result() == ToggleResult.COOLDOWN
                    || outcome.result() == ToggleResult.NOT_AVAILABLE
                    || outcome.result() == ToggleResult.ALREADY_ACTIVE) {
                return;
            }

            // PARTIAL DOM UPDATE -- no full rebuild
            doPartialUpdate(ref, store, job, outcome.swappedOut());
        }
    }

    // ===================== PARTIAL UPDATE =====================

    private void doPartialUpdate(Ref<EntityStore> ref, Store<EntityStore> store,
                                 JobType toggledJob, JobType swappedOut) {
        // These are new builders, so only the commands added here are sent. The events builder
        // stays empty and no bindings are added.
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        UUID playerId = playerRef.getUuid();
        FenriNiaConfig.JobSelectorConfig config = Main.CONFIG.get().getJobSelector();
        List<JobType> availableJobs = config.getAvailableJobsList();

        // Update counter
        int active = countActive(playerId, availableJobs);
        int maxSlots = manager.getMaxSlots(player);
        cmd.set("#ActiveCounter.Text",
                t("selector.counter", "Slots: {0} / {1}", active, maxSlots));

        // Update toggled row
        updateRowStatus(cmd, availableJobs, toggledJob, playerId);

        // If swapped, update the kicked-out row too
        if (swappedOut != null) {
            // With a full set of slots, activating a new job pushes another job out. That row has
            // to be redrawn too, or it would still show ACTIVE.
            updateRowStatus(cmd, availableJobs, swappedOut, playerId);
        }

        // Send partial update to the client
        sendUpdate(cmd, events, false);
    }

    private void updateRowStatus(UICommandBuilder cmd, List<JobType> availableJobs,
                                 JobType job, UUID playerId) {
        // If the job is not in the current available list, indexOf returns -1 and no row is
        // touched.
        int index = availableJobs.indexOf(job);
        if (index < 0) {
            return;
        }

        String row = "#JobList[" + index + "]";
        boolean isActive = manager.isJobActive(playerId, job);

        // These status text and colour rules repeat the ones in populateRow, so any change must be
        // made in both places.
        cmd.set(row + " #Status.Text", isActive
                ? t("selector.status.active", "ACTIVE")
                : t("selector.status.inactive", "---"));
        cmd.set(row + " #Status.Style.TextColor", isActive ? "#3fb950" : "#484f58");
    }

    // ===================== ROW BUILDER =====================

    private void populateRow(UICommandBuilder cmd, String row, JobType job,
                             UUID playerId, FenriNiaConfig.JobSelectorConfig config) {
        // Job name
        String jobName = formatJobName(job);
        cmd.set(row + " #JobName.Text", jobName);

        // Icon
        FenriNiaConfig.JobDisplayConfig display = config.getJobDisplay(job);
        // A per-job display entry in the config overrides the icon built into JobType. Without
        // one, the enum's default item id is used.
        String iconItemId = display != null
                ? display.getIconItemId()
                : job.defaultIconItemId();

        // Building the ItemStack may fail for an unknown id. The failure is caught and logged so
        // that one bad icon leaves that icon unset without stopping the rest of the list.
        try {
            ItemStack iconStack = new ItemStack(iconItemId, 1);
            if (iconStack.isValid() && !iconStack.isEmpty()) {
                cmd.set(row + " #JobIcon.ItemId", iconStack.getItemId());
            } else {
                JobsLogger.warn("[JobSelector] Invalid icon item ID '%s' for job %s", iconItemId, job.configKey());
            }
        } catch (Exception e) {
            JobsLogger.warn("[JobSelector] Could not resolve icon '%s' for job %s: %s",
                    iconItemId, job.configKey(), e.getMessage());
        }

        // Reward range
        String rewardRange = computeRewardRange(job);
        cmd.set(row + " #RewardRange.Text", rewardRange);

        // Bonus summary
        String bonusSummary = display != null
                ? display.getBonusSummary()
                : "--";
        cmd.set(row + " #BonusSummary.Text", bonusSummary);

        // Status
        boolean isActive = manager.isJobActive(playerId, job);
        cmd.set(row + " #Status.Text", isActive
                ? t("selector.status.active", "ACTIVE")
                : t("selector.status.inactive", "---"));
        cmd.set(row + " #Status.Style.TextColor", isActive ? "#3fb950" : "#484f58");
    }

    /**
     * Build the VIP info bar with current status, slots, and multiplier.
     */
    private void buildVipBar(UICommandBuilder cmd, UUID playerId) {
        // extra is the number of slots above the configured default. For example, base 1 and
        // maxSlots 3 give "+2 job". It is clamped at 0 so the value never goes negative.
        int base = manager.getDefaultMaxJobs();
        int maxSlots = manager.getMaxSlots(player);
        int extra = Math.max(0, maxSlots - base);

        // Get VIP multiplier from FenriNia config
        FenriNiaConfig.VipConfig vipConfig = Main.CONFIG.get().getVipMultipliers();
        float appliedMultiplier = vipConfig != null
                ? vipConfig.calculateMultiplier(player.getPlayerRef())
                : 1.0f;
        int appliedChanceBonus = vipConfig != null
                ? vipConfig.calculateChanceBonus(player.getPlayerRef())
                : 0;

        // Check permission directly for VIP status
        boolean hasVipPermission = vipConfig != null && vipConfig.hasAnyVip(player.getPlayerRef());
        // A player counts as VIP through either path: a VIP permission with no extra slots still
        // shows the active bar, and extra slots without that permission do too.
        boolean hasVip = hasVipPermission || extra > 0;

        // Two separate containers exist, and exactly one is made visible. Only the text fields of
        // the visible one are filled in.
        cmd.set("#VipActive.Visible", hasVip);
        cmd.set("#VipInactive.Visible", !hasVip);

        if (hasVip) {
            cmd.set("#VipStatus.Text", t("selector.vip.status.active", "VIP: Active"));
            cmd.set("#VipSlots.Text", t("selector.vip.slots", "+{0} job", extra));
            // The multiplier is shown only above 1.0 and with one decimal, so 1.5 displays as
            // "Multiplier x1.5" and 1.0 displays the placeholder.
            cmd.set("#VipMultiplier.Text", appliedMultiplier > 1.0f
                    ? t("selector.vip.multiplier", "Multiplier x{0}", String.format("%.1f", appliedMultiplier))
                    : t("selector.vip.inactive.multiplier", "Multiplier ---"));
            cmd.set("#VipDrop.Text", appliedChanceBonus > 0
                    ? t("selector.vip.drop", "+{0}% drop", appliedChanceBonus)
                    : t("selector.vip.inactive.drop", "--- drop"));
        } else {
            cmd.set("#VipInactiveStatus.Text", t("selector.vip.status.inactive", "VIP: Inactive"));
            cmd.set("#VipInactiveMultiplier.Text", t("selector.vip.inactive.multiplier", "Multiplier ---"));
            cmd.set("#VipInactiveDrop.Text", t("selector.vip.inactive.drop", "--- drop"));
        }
    }

    // ===================== HELPERS =====================

    private int countActive(UUID playerId, List<JobType> availableJobs) {
        // Only jobs in the available list are counted. When the selector is disabled, isJobActive
        // returns true for every job, so the count equals the list size. The first lookup for a
        // player may read the player's file from disk.
        int count = 0;
        for (JobType job : availableJobs) {
            if (manager.isJobActive(playerId, job)) {
                count++;
            }
        }
        return count;
    }

    private String formatJobName(JobType job) {
        // The translation key comes first. The fallback is derived from the config key, for
        // example "mob_kills" becomes "Mob Kills".
        return t(job.i18nKey(), job.defaultDisplayName());
    }

    /**
     * Compute the reward range string from live config data.
     * Scans all tiers for the job and returns "min - max unit" or "--" if unavailable.
     */
    private String computeRewardRange(JobType job) {
        // Any job without a case in the switch below shows "--".
        FenriNiaConfig cfg = Main.CONFIG.get();
        Map<String, TierConfig> tiers;
        String unit;

        switch (job) {
            case MINING:
                tiers = cfg.getMining().getOres();
                unit = "/ ore";
                break;
            case WOODCUTTING:
                tiers = cfg.getWoodcutting().getTrees();
                unit = "/ tree";
                break;
            case FARMING:
                tiers = cfg.getFarming().getCrops();
                unit = "/ crop";
                break;
            case MOB_KILLS:
                tiers = cfg.getMobKills().getTiers();
                unit = "/ kill";
                break;
            case CRAFTING:
                tiers = cfg.getCrafting().getTiers();
                unit = "/ craft";
                break;
            default:
                return "--";
        }

        // A missing or empty tier map gives "--" rather than a range.
        if (tiers == null || tiers.isEmpty()) {
            return "--";
        }

        // Tiers whose max is not positive are skipped, and a min counts only when it is positive.
        // For example, tiers (0, 5), (2, 10) and (-1, 0) give a min of 2 and a max of 10, so an
        // ore tier map displays "2 - 10 / ore" after formatting.
        double globalMin = Double.MAX_VALUE;
        double globalMax = Double.MIN_VALUE;

        for (TierConfig tier : tiers.values()) {
            double min = tier.getMinValue();
            double max = tier.getMaxValue();
            if (max <= 0) {
                continue;
            }
            if (min > 0 && min < globalMin) {
                globalMin = min;
            }
            if (max > globalMax) {
                globalMax = max;
            }
        }

        // globalMax still holds its starting value only when every tier was skipped, so the range
        // is shown as unavailable.
        if (globalMax == Double.MIN_VALUE) {
            return "--";
        }

        if (globalMin == Double.MAX_VALUE) {
            // Every counted tier had a min of 0 or less, so the lower bound is shown as 1.
            globalMin = 1;
        }

        String fmtMin = EcotaleAPI.format(globalMin);
        String fmtMax = EcotaleAPI.format(globalMax);

        return fmtMin + " - " + fmtMax + " " + unit;
    }

    /**
     * The extra args are passed along for the {0} and {1} placeholders used in the fallback texts,
     * such as the slot counter.
     */
    private String t(String key, String fallback, Object... args) {
        return TranslationHelper.t(playerRef, key, fallback, args);
    }

    private String t(String key, String fallback) {
        return TranslationHelper.t(playerRef, key, fallback);
    }
}
