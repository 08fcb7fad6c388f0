package com.fenrinia.util;

import com.ecotale.api.EcotaleAPI;
import com.ecotale.systems.BalanceHudSystem;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.awt.Color;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Batched reward toast notifications.
 *
 * <p>Accumulates rewards within a 2-second window into a single
 * notification showing the total amount and the reward count.
 * Uses the cleaned source name when only one reward is buffered.
 */
public class RewardNotifier {

    private static final Color REWARD_COLOR = new Color(0x22, 0xC5, 0x5E);
    private static final Color SUBTITLE_COLOR = new Color(200, 200, 200);
    private static final long BATCH_WINDOW_MS = 2000L;

    /**
     * One pending batch per player UUID. An entry lives from the first buffered reward until its
     * timer removes and delivers it.
     */
    private static final ConcurrentHashMap<UUID, RewardBatch> pendingBatches = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every delivery timer, so it never keeps the JVM alive. Batches still
     * pending at shutdown are never shown.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FenriNia-NotifyScheduler");
        t.setDaemon(true);
        return t;
    });

    /**
     * Shared by notify, sendRewardToast and shouldNotify. A reward passes only when the feature is
     * enabled and the amount is at least this value.
     */
    private static double minRewardToShow = 1.0;
    private static boolean enabled = true;

    // ========================================================================
    // Configuration
    // ========================================================================

    /**
     * Configure notification settings.
     */
    public static void configure(boolean showRewards, double minReward, String notifyFormat) {
        enabled = showRewards;
        minRewardToShow = minReward;
    }

    // ========================================================================
    // HUD Update Only
    // ========================================================================

    /**
     * Update balance HUD only. Does NOT send a toast notification.
     */
    public static void notify(@Nonnull UUID playerUuid, long newBalance, long amount, @Nonnull String source) {
        // Disabled or below-threshold rewards also skip the HUD update, so the shown balance is
        // not refreshed for them.
        if (!enabled || amount < minRewardToShow) {
            return;
        }
        BalanceHudSystem.updatePlayerHud(playerUuid, newBalance);
    }

    /**
     * Send a reward toast with batching.
     *
     * <p>Rewards within a 2-second window are accumulated into a single
     * toast: the first reward triggers a 2-second timer, and subsequent
     * rewards just add to the pending batch. When the timer fires, one
     * toast is sent with the total amount and reward count.
     *
     * @param playerRef Player to notify (null is safely ignored)
     * @param amount    Reward amount
     * @param source    Display text for the subtitle (used when 1 reward in batch)
     */
    public static void sendRewardToast(@Nullable PlayerRef playerRef, double amount, @Nonnull String source) {
        if (!enabled || amount < minRewardToShow || playerRef == null) {
            return;
        }

        UUID playerUuid = playerRef.getUuid();

        // Accumulate: clean up source name for subtitle
        String cleanSource = cleanSourceName(source);
        // compute runs atomically per key, so concurrent rewards for one player either create the
        // batch or add to it and never replace it.
        pendingBatches.compute(playerUuid, (uuid, existing) -> {
            if (existing != null) {
                existing.accumulate(amount, cleanSource);
                return existing;
            }
            // Only the reward that creates a batch schedules the delivery timer
            scheduler.schedule(() -> deliverBatch(playerUuid), BATCH_WINDOW_MS, TimeUnit.MILLISECONDS);
            return new RewardBatch(amount, cleanSource);
        });
    }

    /**
     * Bonus item drop notification. Currently does nothing.
     */
    public static void notifyDrop(@Nonnull UUID playerUuid, long amount, @Nonnull String source) {
    }

    // ========================================================================
    // Utility Methods
    // ========================================================================

    public static boolean shouldNotify(double amount) {
        return enabled && amount >= minRewardToShow;
    }

    public static double getMinRewardToShow() {
        return minRewardToShow;
    }

    // ========================================================================
    // Batch Delivery
    // ========================================================================

    private static void deliverBatch(UUID playerUuid) {
        // Removed before sending, so a reward arriving after this point starts a fresh batch with
        // its own timer.
        RewardBatch batch = pendingBatches.remove(playerUuid);
        if (batch == null) return;

        PlayerRef playerRef;
        try {
            playerRef = Universe.get().getPlayer(playerUuid);
        } catch (Exception e) {
            // A lookup failure or an offline player drops the batch with no toast.
            return;
        }
        if (playerRef == null) return;

        try {
            String formattedAmount = "+" + EcotaleAPI.format(batch.getTotalAmount());

            String subtitle;
            // One reward shows its cleaned source as the subtitle. Several show a translated
            // count: rewards of 5, 2.5 and 1 give a title of "+" and the formatted 8.5, and a
            // subtitle of "3 rewards".
            if (batch.getRewardCount() == 1) {
                subtitle = batch.getFirstSource();
            } else {
                subtitle = TranslationHelper.t(playerRef,
                    "notification.reward.batch",
                    "{0} rewards",
                    batch.getRewardCount());
            }

            Message titleMsg = Message.raw(formattedAmount).color(REWARD_COLOR).bold(true);
            Message subtitleMsg = Message.raw(subtitle).color(SUBTITLE_COLOR);

            NotificationUtil.sendNotification(
                playerRef.getPacketHandler(),
                titleMsg,
                subtitleMsg,
                null,
                null,
                NotificationStyle.Success
            );
        } catch (Exception e) {
            // Send failures are only logged at debug level. The batch was already removed, so it
            // is not retried.
            JobsLogger.debug("Failed to send reward toast: %s", e.getMessage());
        }
    }

    // ========================================================================
    // Reward Batch
    // ========================================================================

    private static class RewardBatch {
        private double totalAmount;
        private int rewardCount;
        private final String firstSource;

        RewardBatch(double initialAmount, String source) {
            this.totalAmount = initialAmount;
            this.rewardCount = 1;
            this.firstSource = source;
        }

        /**
         * Only the total and the count change, and later sources are not kept, so a single-reward
         * subtitle always names the first source.
         */
        synchronized void accumulate(double amount, String source) {
            this.totalAmount += amount;
            this.rewardCount++;
        }

        synchronized double getTotalAmount() {
            return totalAmount;
        }

        synchronized int getRewardCount() {
            return rewardCount;
        }

        /**
         * Not synchronized, because the field is final and set in the constructor.
         */
        String getFirstSource() {
            return firstSource;
        }
    }

    // ========================================================================
    // Source Name Cleanup
    // ========================================================================

    /**
     * Strip technical prefixes from source names using exact string matching,
     * and replace underscores with spaces.
     */
    private static String cleanSourceName(@Nonnull String source) {
        // At most one prefix is stripped, then every underscore becomes a space: "Mining:
        // Iron_Ore" gives "Iron Ore".
        String clean = source;
        // Strip known prefixes with exact string replacement
        if (clean.startsWith("Mob kill: ")) {
            clean = clean.substring("Mob kill: ".length());
        } else if (clean.startsWith("Mining: ")) {
            clean = clean.substring("Mining: ".length());
        } else if (clean.startsWith("Crafting: ")) {
            clean = clean.substring("Crafting: ".length());
        }
        return clean.replace('_', ' ');
    }
}
