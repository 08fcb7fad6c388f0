/*
 * Damps a player's income multiplier as their earnings over a recent time window rise above a
 * target. recordIncome adds positive amounts to a per-player ring of per-minute buckets, and
 * getMultiplier sums the buckets inside the window and returns 1 / (1 + r²), where r is recent
 * income divided by the target, floored at minimumMultiplier. Every 500th getMultiplier call also
 * evicts players whose last income is older than two windows.
 */
package com.fenrinia.security;

import com.fenrinia.util.JobsLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IncomeSmoother {
    private long targetIncomePerWindow;
    private long windowDurationMs;
    private boolean enabled;
    private float minimumMultiplier;

    private final ConcurrentHashMap<UUID, PlayerIncomeWindow> playerWindows;

    private final AtomicLong callCounter = new AtomicLong(0);
    private static final long CLEANUP_INTERVAL = 500;

    public IncomeSmoother() {
        this.playerWindows = new ConcurrentHashMap<>();
        this.targetIncomePerWindow = 1500;
        this.windowDurationMs = 1800000;
        this.enabled = true;
        this.minimumMultiplier = 0.05f;
    }

    public void configure(long targetIncomePerWindow, int windowMinutes,
                          float minimumMultiplier, boolean enabled) {
        // The target is kept at least 1 so the ratio in getMultiplier never divides by zero, and
        // the floor is clamped to 0.01..1.0. Clearing the map means every player's recorded income
        // starts over after reconfiguring.
        this.targetIncomePerWindow = Math.max(1, targetIncomePerWindow);
        this.windowDurationMs = windowMinutes * 60 * 1000L;
        this.minimumMultiplier = Math.max(0.01f, Math.min(minimumMultiplier, 1.0f));
        this.enabled = enabled;
        this.playerWindows.clear();
        JobsLogger.info("[IncomeSmoother] Configured: target=%d per %dmin, floor=%.2f, enabled=%s",
                targetIncomePerWindow, windowMinutes, minimumMultiplier, enabled);
    }

    public float getMultiplier(UUID playerUuid) {
        if (!enabled) return 1.0f;

        // Periodically purge inactive players
        if (callCounter.incrementAndGet() % CLEANUP_INTERVAL == 0) {
            evictExpiredWindows();
        }

        PlayerIncomeWindow window = playerWindows.get(playerUuid);
        if (window == null) return 1.0f;

        double recentIncome = window.getRecentIncome(windowDurationMs);
        if (recentIncome <= 0) return 1.0f;

        double ratio = recentIncome / targetIncomePerWindow;

        // Example with a target of 1500: recent income of 1500 gives ratio 1 and multiplier 0.5,
        // 3000 gives 0.2, and 6000 gives 1/17, about 0.059.
        float multiplier = (float) (1.0 / (1.0 + ratio * ratio));

        return Math.max(minimumMultiplier, multiplier);
    }

    public void recordIncome(UUID playerUuid, double amount) {
        // Zero or negative amounts, and any income recorded while disabled, are dropped and never
        // reach a window.
        if (!enabled || amount <= 0) return;

        playerWindows.computeIfAbsent(playerUuid, k -> new PlayerIncomeWindow())
                     .addIncome(amount);
    }

    private void evictExpiredWindows() {
        long now = System.currentTimeMillis();
        // Entries are kept for twice the window length after their last income before they are
        // removed.
        long expiryThreshold = now - windowDurationMs * 2;

        Iterator<Map.Entry<UUID, PlayerIncomeWindow>> it = playerWindows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, PlayerIncomeWindow> entry = it.next();
            if (entry.getValue().getLastUpdateTime() < expiryThreshold) {
                it.remove();
            }
        }
    }

    // Ring buffer of per-minute income buckets, each tagged with its absolute minute index
    private static class PlayerIncomeWindow {
        private static final long BUCKET_DURATION_MS = 60_000;
        private static final int MAX_BUCKETS = 60;

        /**
         * Slot i holds income for the minute whose absolute index is stored in
         * bucketTimestamps[i]; that index modulo 60 picks the slot, so at most 60 minutes of
         * history are kept.
         */
        private final double[] bucketIncomes;
        private final long[] bucketTimestamps;
        private volatile long lastUpdateTime;

        PlayerIncomeWindow() {
            this.bucketIncomes = new double[MAX_BUCKETS];
            this.bucketTimestamps = new long[MAX_BUCKETS];
        }

        synchronized void addIncome(double amount) {
            long now = System.currentTimeMillis();
            int bucketIndex = (int) ((now / BUCKET_DURATION_MS) % MAX_BUCKETS);

            // A slot last used for an earlier minute, 60 or more minutes ago, is zeroed before
            // adding, which is how the ring reuses slots.
            if (bucketTimestamps[bucketIndex] != (now / BUCKET_DURATION_MS)) {
                bucketIncomes[bucketIndex] = 0;
                bucketTimestamps[bucketIndex] = now / BUCKET_DURATION_MS;
            }

            bucketIncomes[bucketIndex] += amount;
            lastUpdateTime = now;
        }

        synchronized double getRecentIncome(long windowDurationMs) {
            long now = System.currentTimeMillis();
            long windowStart = now - windowDurationMs;
            long windowStartBucket = windowStart / BUCKET_DURATION_MS;
            long currentBucket = now / BUCKET_DURATION_MS;

            double total = 0;
            for (int i = 0; i < MAX_BUCKETS; i++) {
                long bucketId = bucketTimestamps[i];
                // Buckets are matched by absolute minute, so stale slots left from earlier laps of
                // the ring are skipped. With a 30-minute window this sums up to 31 minute buckets,
                // including a partial minute at each edge.
                if (bucketId >= windowStartBucket && bucketId <= currentBucket) {
                    total += bucketIncomes[i];
                }
            }
            return total;
        }

        long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }
}
