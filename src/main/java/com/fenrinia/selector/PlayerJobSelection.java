package com.fenrinia.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Mutable per-player job selection state.
 */
public class PlayerJobSelection {

    private final UUID playerId;
    /**
     * Insertion order makes the first element the oldest activated job; the swap in toggle() and
     * enforceSlotLimit() both evict from that end.
     */
    private final LinkedHashSet<JobType> activeJobs;  // insertion-order preserved
    private long lastToggleTime;
    private volatile boolean dirty;  // true when in-memory state differs from stored data
    /** Populated by toggle() — the job displaced when slots were full, null otherwise. */
    private JobType lastSwappedOut = null;

    public PlayerJobSelection(UUID playerId) {
        this.playerId = playerId;
        this.activeJobs = new LinkedHashSet<>();
        this.lastToggleTime = 0L;
        this.dirty = false;
    }

    /**
     * Keeps the given set itself rather than a copy, so later toggles also change the caller's
     * set. It starts clean because it mirrors stored data.
     */
    public PlayerJobSelection(UUID playerId, LinkedHashSet<JobType> activeJobs) {
        this.playerId = playerId;
        this.activeJobs = activeJobs;
        this.lastToggleTime = 0L;
        this.dirty = false;
    }

    // ─── Queries (read-only) ─────────────────────────────────────────

    public UUID getPlayerId() {
        return playerId;
    }

    public boolean isActive(JobType job) {
        return activeJobs.contains(job);
    }

    public int activeCount() {
        return activeJobs.size();
    }

    public Set<JobType> getActiveJobs() {
        return Collections.unmodifiableSet(activeJobs);
    }

    public long getLastToggleTime() {
        return lastToggleTime;
    }

    public boolean isDirty() {
        return dirty;
    }

    // ─── Mutations ───────────────────────────────────────────────────

    /**
     * Attempt to activate a job. Returns the result of the operation.
     *
     * @param job           the job to toggle
     * @param maxSlots      maximum concurrent slots
     * @param availableJobs set of jobs available to this player
     * @return result indicating success or failure reason
     */
    public ToggleResult toggle(JobType job, int maxSlots, Set<JobType> availableJobs) {
        lastSwappedOut = null;
        // Availability is checked before activity, so a job that is active but no longer available
        // reports NOT_AVAILABLE.
        if (!availableJobs.contains(job)) {
            return ToggleResult.NOT_AVAILABLE;
        }
        if (activeJobs.contains(job)) {
            return ToggleResult.ALREADY_ACTIVE;
        }
        // maxSlots must be at least 1 here. With 0 slots and no active jobs, iterator().next()
        // throws NoSuchElementException.
        if (activeJobs.size() >= maxSlots) {
            // Auto-swap: remove oldest active job, activate the new one
            lastSwappedOut = activeJobs.iterator().next();
            activeJobs.remove(lastSwappedOut);
            activeJobs.add(job);
            dirty = true;
            return ToggleResult.SWAPPED;
        }
        // Normal activate
        activeJobs.add(job);
        dirty = true;
        return ToggleResult.ACTIVATED;
    }

    /** Returns the job that was swapped out by the last toggle() call, or null. */
    public JobType getLastSwappedOut() {
        return lastSwappedOut;
    }

    /**
     * Remove excess jobs. Removes from the start (oldest first).
     *
     * @param maxSlots new maximum
     * @return list of removed jobs
     */
    public List<JobType> enforceSlotLimit(int maxSlots) {
        List<JobType> removed = new ArrayList<>();
        Iterator<JobType> it = activeJobs.iterator();
        // Stops once the size equals maxSlots. For example, 4 active with maxSlots 2 removes the
        // two oldest. A negative limit empties the set.
        while (activeJobs.size() > maxSlots && it.hasNext()) {
            removed.add(it.next());
            it.remove();
        }
        // Nothing is marked dirty when the limit already fits, so an unchanged limit does not
        // trigger a save.
        if (!removed.isEmpty()) {
            dirty = true;
        }
        return removed;
    }

    public void updateToggleTime() {
        this.lastToggleTime = System.currentTimeMillis();
    }

    /** Mark state as persisted. */
    public void markClean() {
        this.dirty = false;
    }

    // ─── Serialization helpers ───────────────────────────────────────

    /**
     * Convert active jobs to a config-safe string list.
     */
    public List<String> toConfigKeyList() {
        // Keys follow activation order, so a round trip through fromConfigKeys keeps the
        // oldest-first eviction order.
        List<String> keys = new ArrayList<>(activeJobs.size());
        for (JobType job : activeJobs) {
            keys.add(job.configKey());
        }
        return keys;
    }

    /**
     * Restore from stored config keys. Invalid keys are silently ignored.
     */
    public static PlayerJobSelection fromConfigKeys(UUID playerId, List<String> keys) {
        // A null list gives an empty selection, and duplicate keys collapse into one. The result
        // is clean even if unknown keys were dropped.
        LinkedHashSet<JobType> jobs = new LinkedHashSet<>();
        if (keys != null) {
            for (String key : keys) {
                JobType jt = JobType.fromConfigKey(key);
                if (jt != null) {
                    jobs.add(jt);
                }
            }
        }
        return new PlayerJobSelection(playerId, jobs);
    }
}
