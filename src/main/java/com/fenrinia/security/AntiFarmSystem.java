/*
 * Scales down kill rewards for players who keep killing the same mob type in a short span,
 * returning a multiplier between a floor and 1.0 for each kill. Each player gets a
 * PlayerFarmTracker, kept in a concurrent map keyed by UUID, which stores per-type kill
 * timestamps, drops those older than the decay window, and multiplies a repetition factor by an
 * optional variety factor. recordKillAndGetMultiplier records and scores a kill, while
 * peekMultiplier scores without recording. The map is capped by evicting trackers idle longer than
 * the TTL, then the least recently active one.
 */
package com.fenrinia.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AntiFarmSystem {
    /**
     * One tracker per player; entries are created lazily on a recorded kill and removed by
     * eviction, resetPlayer or cleanup.
     */
    private final ConcurrentHashMap<UUID, PlayerFarmTracker> trackers;
    private int repeatThreshold;
    private float decaySteepness;
    private float rewardFloor;
    private long decayWindowMs;
    private boolean varietyPenaltyEnabled;
    /**
     * Idle time after which a tracker is evicted (30 minutes by default), and the map size that
     * triggers eviction; configure changes neither of these.
     */
    private long trackerTtlMs;
    private int maxTrackers;
    private boolean enabled;

    public AntiFarmSystem() {
        this.trackers = new ConcurrentHashMap<>();
        this.repeatThreshold = 5;
        this.decaySteepness = 0.5f;
        this.rewardFloor = 0.05f;
        this.decayWindowMs = 600000;
        this.varietyPenaltyEnabled = true;
        this.trackerTtlMs = 1800000;
        this.maxTrackers = 1000;
        this.enabled = true;
    }

    /**
     * Settings are copied into each tracker when it is created, so existing trackers keep the old
     * values until they are evicted or reset. The threshold is raised to at least 1, the steepness
     * to at least 0.01, and the floor is clamped to 0..1.
     */
    public void configure(int repeatThreshold, float decaySteepness,
                           float rewardFloor, int decayWindowMinutes,
                           boolean varietyPenaltyEnabled, boolean enabled) {
        this.repeatThreshold = Math.max(1, repeatThreshold);
        this.decaySteepness = Math.max(0.01f, decaySteepness);
        this.rewardFloor = Math.max(0, Math.min(1, rewardFloor));
        // Converts minutes to milliseconds, e.g. 10 minutes gives 600000 ms.
        this.decayWindowMs = decayWindowMinutes * 60 * 1000L;
        this.varietyPenaltyEnabled = varietyPenaltyEnabled;
        this.enabled = enabled;
    }

    /**
     * While disabled, returns 1.0 without recording anything; otherwise creates or refreshes the
     * player's tracker and scores the kill with itself included in the count.
     */
    public float recordKillAndGetMultiplier(UUID playerUuid, String mobType) {
        if (!enabled) return 1.0f;

        PlayerFarmTracker tracker = getOrCreateTracker(playerUuid);
        return tracker.recordKill(mobType);
    }

    /**
     * Does not create a tracker or refresh its activity time, so an unknown player gets 1.0,
     * though expired kills are still pruned. Because the pending kill is not counted, the result
     * can be higher than what the next recordKillAndGetMultiplier call returns.
     */
    public float peekMultiplier(UUID playerUuid, String mobType) {
        if (!enabled) return 1.0f;

        PlayerFarmTracker tracker = trackers.get(playerUuid);
        if (tracker == null) return 1.0f;
        return tracker.peekMultiplier(mobType);
    }

    /**
     * Eviction only runs when a new tracker is about to be added; an existing tracker is just
     * touched and returned.
     */
    private PlayerFarmTracker getOrCreateTracker(UUID playerUuid) {
        PlayerFarmTracker existing = trackers.get(playerUuid);
        if (existing != null) {
            existing.touch();
            return existing;
        }

        // Keep the tracker map bounded: drop stale trackers first, then the least recently active one
        if (trackers.size() >= maxTrackers) {
            evictExpiredTrackers();
            if (trackers.size() >= maxTrackers) {
                evictOldestTracker();
            }
        }

        // computeIfAbsent means a tracker inserted by another thread between the lookup above and
        // here is reused rather than replaced.
        return trackers.computeIfAbsent(playerUuid, k -> new PlayerFarmTracker(
                repeatThreshold, decaySteepness, rewardFloor, decayWindowMs, varietyPenaltyEnabled));
    }

    /**
     * Removes trackers whose last activity is more than trackerTtlMs ago and returns how many were
     * removed, measured as the drop in map size.
     */
    public int evictExpiredTrackers() {
        long now = System.currentTimeMillis();
        int before = trackers.size();
        trackers.entrySet().removeIf(e -> now - e.getValue().getLastActivity() > trackerTtlMs);
        return before - trackers.size();
    }

    /**
     * Linear scan for the smallest lastActivity; nothing is removed if the map is empty.
     */
    private void evictOldestTracker() {
        long oldestTime = Long.MAX_VALUE;
        UUID oldestKey = null;
        for (Map.Entry<UUID, PlayerFarmTracker> entry : trackers.entrySet()) {
            long activity = entry.getValue().getLastActivity();
            if (activity < oldestTime) {
                oldestTime = activity;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) {
            trackers.remove(oldestKey);
        }
    }

    public int getActiveTrackerCount() {
        return trackers.size();
    }

    public void resetPlayer(UUID playerUuid) {
        trackers.remove(playerUuid);
    }

    public int cleanup() {
        return evictExpiredTrackers();
    }

    /**
     * Holds one player's kill history and a snapshot of the settings taken at creation.
     * lastActivity is volatile because eviction reads it outside the tracker's lock.
     */
    private static class PlayerFarmTracker {
        private final ConcurrentHashMap<String, Deque<Long>> killTimestamps;
        private volatile long lastActivity;
        private final int repeatThreshold;
        private final float decaySteepness;
        private final float rewardFloor;
        private final long decayWindowMs;
        private final boolean varietyPenaltyEnabled;

        PlayerFarmTracker(int repeatThreshold, float decaySteepness, float rewardFloor,
                          long decayWindowMs, boolean varietyPenaltyEnabled) {
            this.killTimestamps = new ConcurrentHashMap<>();
            this.repeatThreshold = repeatThreshold;
            this.decaySteepness = decaySteepness;
            this.rewardFloor = rewardFloor;
            this.decayWindowMs = decayWindowMs;
            this.varietyPenaltyEnabled = varietyPenaltyEnabled;
            this.lastActivity = System.currentTimeMillis();
        }

        /**
         * Pruning before appending makes the count this kill plus the same-type kills still inside
         * the window. Synchronized with peekMultiplier, since the deques are not thread-safe.
         */
        synchronized float recordKill(String mobType) {
            touch();
            long now = System.currentTimeMillis();

            // Pruning runs across all mob types, not just this one, so the variety factor below
            // only sees kills inside the window.
            pruneExpiredKills(now);

            Deque<Long> timestamps = killTimestamps.computeIfAbsent(mobType, k -> new ArrayDeque<>());
            timestamps.addLast(now);

            // Example with threshold 5 and steepness 0.5: the seventh kill of a type within the
            // window gives an excess of 2 and a repetition factor of 1 / (1 + 0.5 * 2) = 0.5.
            int sameTypeKills = timestamps.size();

            float repetitionMultiplier = computeRepetitionMultiplier(sameTypeKills);

            float varietyMultiplier = 1.0f;
            if (varietyPenaltyEnabled) {
                varietyMultiplier = computeVarietyMultiplier();
            }

            float finalMultiplier = repetitionMultiplier * varietyMultiplier;
            // Example continued: if the window holds 10 kills across 3 types, variety is 0.5 + 0.5
            // * 0.3 = 0.65, so the product is 0.5 * 0.65 = 0.325 before clamping to [rewardFloor,
            // 1.0].
            return Math.max(rewardFloor, Math.min(1.0f, finalMultiplier));
        }

        synchronized float peekMultiplier(String mobType) {
            pruneExpiredKills(System.currentTimeMillis());
            Deque<Long> timestamps = killTimestamps.get(mobType);
            int sameTypeKills = (timestamps != null) ? timestamps.size() : 0;
            float repetitionMultiplier = computeRepetitionMultiplier(sameTypeKills);
            float varietyMultiplier = varietyPenaltyEnabled ? computeVarietyMultiplier() : 1.0f;
            return Math.max(rewardFloor, Math.min(1.0f, repetitionMultiplier * varietyMultiplier));
        }

        // Hyperbolic decay once kills of the same type exceed the threshold
        private float computeRepetitionMultiplier(int sameTypeKills) {
            // Counts up to and including the threshold are not penalized, so with threshold 5 the
            // first five same-type kills score 1.0.
            if (sameTypeKills <= repeatThreshold) {
                return 1.0f;
            }

            int excessKills = sameTypeKills - repeatThreshold;
            return 1.0f / (1.0f + decaySteepness * excessKills);
        }

        // Ranges from 0.5 (single mob type) to 1.0 (every kill a different type)
        private float computeVarietyMultiplier() {
            int uniqueTypes = 0;
            int totalKills = 0;

            for (Map.Entry<String, Deque<Long>> entry : killTimestamps.entrySet()) {
                int size = entry.getValue().size();
                if (size > 0) {
                    uniqueTypes++;
                    totalKills += size;
                }
            }

            if (totalKills <= 0) return 1.0f;

            // While total kills across all types are below the threshold, no variety penalty
            // applies, so a player's first few kills are never reduced by it.
            if (totalKills < repeatThreshold) return 1.0f;

            // Ratio of distinct live types to live kills; it never exceeds 1 because each counted
            // type has at least one kill.
            float varietyRatio = Math.min(1.0f, (float) uniqueTypes / totalKills);

            return 0.5f + 0.5f * varietyRatio;
        }

        private void pruneExpiredKills(long now) {
            long cutoff = now - decayWindowMs;
            Iterator<Map.Entry<String, Deque<Long>>> iterator = killTimestamps.entrySet().iterator();

            while (iterator.hasNext()) {
                Deque<Long> timestamps = iterator.next().getValue();
                // Timestamps are appended in time order, so expired entries sit at the head and
                // removal stops at the first one still inside the window.
                while (!timestamps.isEmpty() && timestamps.peekFirst() < cutoff) {
                    timestamps.pollFirst();
                }
                // Dropping empty deques keeps the map small and limits the unique-type count in
                // computeVarietyMultiplier to types with live kills.
                if (timestamps.isEmpty()) {
                    iterator.remove();
                }
            }
        }

        void touch() {
            this.lastActivity = System.currentTimeMillis();
        }

        long getLastActivity() {
            return lastActivity;
        }
    }
}
