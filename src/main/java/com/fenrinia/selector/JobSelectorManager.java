package com.fenrinia.selector;

import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Central manager for the Job Selector GUI system.
 *
 * Handles: slot management, player selections, persistence (async JSON),
 * and anti-spam protection (cooldown on toggle).
 *
 * Storage: {configDir}/selections/{uuid}.json -> ["mining","woodcutting",...]
 */
public class JobSelectorManager {

    /** Anti-spam: minimum time between two toggles (ms) */
    private static final long TOGGLE_COOLDOWN_MS = 500;

    /** In-memory cache of player selections */
    private final ConcurrentHashMap<UUID, PlayerJobSelection> selections = new ConcurrentHashMap<>();

    /** Root directory for player selection files */
    private final Path selectionsDir;

    /**
     * A failure here is only logged; each later save into the missing directory then fails and
     * logs on its own.
     */
    public JobSelectorManager(Path configDir) {
        this.selectionsDir = configDir.resolve("selections");
        try {
            Files.createDirectories(selectionsDir);
        } catch (IOException e) {
            Main.getInstance().getLogger().at(Level.WARNING)
                    .log("[FenriNia] Failed to create selections directory: " + e.getMessage());
        }
    }

    // ===================== STATIC GATE =====================

    /**
     * Static check for use by other classes.
     * Delegates to the singleton instance if initialized.
     */
    public static boolean isJobActiveFor(UUID playerId, JobType job) {
        // While Main has no manager, every job counts as active, so earnings are never blocked by
        // a missing selector.
        JobSelectorManager mgr = Main.getInstance().getJobSelectorManager();
        if (mgr == null) {
            return true;
        }
        return mgr.isJobActive(playerId, job);
    }

    // ===================== CORE API =====================

    /**
     * Check if a player's selected job is active (can earn money).
     * If the selector is disabled globally, all jobs are always active.
     *
     * @param playerId The player's UUID
     * @param job      The job type to check
     * @return true if the player can earn money from this job
     */
    public boolean isJobActive(UUID playerId, JobType job) {
        FenriNiaConfig.JobSelectorConfig selectorConfig = getSelectorConfig();
        // With no config or a disabled selector, every job is active and toggleJob answers
        // NOT_AVAILABLE.
        if (selectorConfig == null || !selectorConfig.isEnabled()) {
            return true;
        }

        PlayerJobSelection sel = selections.get(playerId);
        if (sel == null) {
            // Lazy-load from disk
            sel = loadPlayer(playerId);
            if (sel == null) {
                // No selection yet -> default jobs
                return isDefaultJob(job);
            }
        }
        return sel.isActive(job);
    }

    /**
     * Toggle a job for a player. Returns the result for GUI feedback.
     *
     * @param playerId The player's UUID
     * @param job      The job to toggle
     * @param player   The player entity (for permission checks)
     * @return Toggle outcome, including the swapped-out job when the result is SWAPPED
     */
    public ToggleOutcome toggleJob(UUID playerId, JobType job, Player player) {
        FenriNiaConfig.JobSelectorConfig selectorConfig = getSelectorConfig();
        if (selectorConfig == null || !selectorConfig.isEnabled()) {
            return ToggleOutcome.of(ToggleResult.NOT_AVAILABLE);
        }

        // getOrCreate caches a default selection when no usable file exists, so a first toggle
        // always has a selection to change.
        PlayerJobSelection sel = getOrCreate(playerId);

        // Locking the selection makes the cooldown check, toggle, time stamp and swapped-out read
        // one step for concurrent toggles by the same player. The cooldown runs from the last
        // toggle that changed something; rejected toggles do not restart it.
        synchronized (sel) {
            // Anti-spam check
            if (System.currentTimeMillis() - sel.getLastToggleTime() < TOGGLE_COOLDOWN_MS) {
                return ToggleOutcome.of(ToggleResult.COOLDOWN);
            }

            int maxSlots = getMaxSlots(player);
            Set<JobType> available = selectorConfig.getAvailableJobsSet();

            ToggleResult result = sel.toggle(job, maxSlots, available);

            // Only state changes stamp the time and save; any other result leaves the file
            // untouched.
            if (result == ToggleResult.ACTIVATED
                    || result == ToggleResult.DEACTIVATED
                    || result == ToggleResult.SWAPPED) {
                sel.updateToggleTime();
                saveAsync(playerId, sel);
            }

            if (result == ToggleResult.SWAPPED) {
                // Read inside the lock so the swapped-out job belongs to this toggle and not a
                // later one.
                return new ToggleOutcome(ToggleResult.SWAPPED, sel.getLastSwappedOut());
            }

            return ToggleOutcome.of(result);
        }
    }

    /**
     * Get the default maximum number of concurrent jobs from config.
     *
     * @return The default max jobs value
     */
    public int getDefaultMaxJobs() {
        FenriNiaConfig.JobSelectorConfig cfg = getSelectorConfig();
        // Without config, one slot is assumed.
        return cfg != null ? cfg.getDefaultMaxJobs() : 1;
    }

    /**
     * Get the maximum concurrent jobs for a player based on their VIP permissions.
     * Scans from the highest tier down to find the best matching permission.
     * Permissions format: fenrinia.selector.limit.N (where N is the slot count).
     *
     * @param player The player entity to check
     * @return The maximum number of concurrent job slots
     */
    public int getMaxSlots(Player player) {
        FenriNiaConfig.JobSelectorConfig cfg = getSelectorConfig();
        int base = cfg != null ? cfg.getDefaultMaxJobs() : 1;
        int availableCount = cfg != null ? cfg.getAvailableJobs().size() : base;

        // Without a player entity, no permission can be checked, so the default applies.
        if (player == null) {
            return base;
        }

        // Scan from highest down to find the best matching tier
        for (int i = availableCount; i > base; i--) {
            // Checks from limit.<job count> down to limit.<base+1>, and the first granted one
            // wins. For example, base 1 with 5 jobs checks limit.5, 4, 3, 2. Permissions at or
            // below base, or above the job count, are never checked; with no config the loop does
            // not run.
            if (player.getPlayerRef().hasPermission("fenrinia.selector.limit." + i)) {
                return i;
            }
        }

        return base;
    }

    /**
     * Enforce the slot limit for a player, saving if any jobs were removed.
     *
     * @param playerId The player's UUID
     * @param player   The player entity (for permission checks)
     * @return List of jobs that were removed (empty if no change)
     */
    public List<JobType> enforceSlotLimit(UUID playerId, Player player) {
        // Only an existing selection is trimmed. A player with neither a cached nor a stored
        // selection gets nothing created here.
        PlayerJobSelection sel = getOrLoad(playerId);
        if (sel == null) {
            return Collections.emptyList();
        }

        int maxSlots = getMaxSlots(player);
        List<JobType> removed = sel.enforceSlotLimit(maxSlots);
        if (!removed.isEmpty()) {
            saveAsync(playerId, sel);
        }
        return removed;
    }

    // ===================== LIFECYCLE =====================

    /**
     * Load a player's selection from disk (if exists) and cache it.
     *
     * @param playerId The player's UUID
     * @return The loaded selection, or null if no file exists or loading failed
     */
    public PlayerJobSelection loadPlayer(UUID playerId) {
        Path file = selectionsDir.resolve(playerId.toString() + ".json");
        if (!Files.exists(file)) {
            return null;
        }

        try {
            String json = Files.readString(file);
            List<String> keys = parseJsonArray(json);
            PlayerJobSelection sel = PlayerJobSelection.fromConfigKeys(playerId, keys);
            // A selection just read matches its file, so it starts out not dirty.
            sel.markClean();
            // A selection cached meanwhile (such as by a toggle) is kept and returned instead.
            PlayerJobSelection cached = selections.putIfAbsent(playerId, sel);
            return cached != null ? cached : sel;
        } catch (Exception e) {
            // Any read or parse failure returns null without caching; callers treat this as "no
            // selection".
            Main.getInstance().getLogger().at(Level.WARNING)
                    .log("[FenriNia] Failed to load selection for " + playerId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Remove the player from the cache, saving synchronously if dirty.
     */
    public void onPlayerLeave(UUID playerId) {
        // Removed from the cache first; the synchronous save ends before this method returns.
        PlayerJobSelection sel = selections.remove(playerId);
        if (sel != null && sel.isDirty()) {
            saveSync(playerId, sel);
        }
    }

    /**
     * Save all dirty selections synchronously (called on shutdown).
     */
    public void shutdown() {
        for (Map.Entry<UUID, PlayerJobSelection> entry : selections.entrySet()) {
            if (entry.getValue().isDirty()) {
                saveSync(entry.getKey(), entry.getValue());
            }
        }
        selections.clear();
    }

    // ===================== INTERNALS =====================

    private PlayerJobSelection getOrCreate(UUID playerId) {
        // The loader runs at most once per missing key. A corrupt or unreadable file is silently
        // replaced by the default selection, which overwrites the file on the next successful
        // toggle.
        return selections.computeIfAbsent(playerId, id -> {
            // Try to load from disk first
            Path file = selectionsDir.resolve(id.toString() + ".json");
            if (Files.exists(file)) {
                try {
                    String json = Files.readString(file);
                    List<String> keys = parseJsonArray(json);
                    PlayerJobSelection loaded = PlayerJobSelection.fromConfigKeys(id, keys);
                    loaded.markClean();
                    return loaded;
                } catch (Exception ignored) {
                    // Fall through to create default
                }
            }
            // Create default selection
            return createDefault(id);
        });
    }

    private PlayerJobSelection getOrLoad(UUID playerId) {
        PlayerJobSelection sel = selections.get(playerId);
        if (sel != null) {
            return sel;
        }
        return loadPlayer(playerId);
    }

    private PlayerJobSelection createDefault(UUID playerId) {
        FenriNiaConfig.JobSelectorConfig selectorConfig = getSelectorConfig();
        // LinkedHashSet keeps the configured order and drops unknown keys and repeats, including
        // repeats that differ only in case.
        LinkedHashSet<JobType> defaults = new LinkedHashSet<>();

        if (selectorConfig != null) {
            for (String key : selectorConfig.getDefaultJobs()) {
                JobType jt = JobType.fromConfigKey(key);
                if (jt != null) {
                    defaults.add(jt);
                }
            }
        }

        return new PlayerJobSelection(playerId, defaults);
    }

    private boolean isDefaultJob(JobType job) {
        FenriNiaConfig.JobSelectorConfig selectorConfig = getSelectorConfig();
        if (selectorConfig == null) {
            // Without config, every job counts as a default.
            return true;
        }
        return selectorConfig.getDefaultJobs().contains(job.configKey());
    }

    private FenriNiaConfig.JobSelectorConfig getSelectorConfig() {
        FenriNiaConfig config = Main.CONFIG.get();
        return config != null ? config.getJobSelector() : null;
    }

    // ===================== PERSISTENCE =====================

    private void saveAsync(UUID playerId, PlayerJobSelection sel) {
        // Save on a virtual thread
        Thread.startVirtualThread(() -> saveSync(playerId, sel));
    }

    private void saveSync(UUID playerId, PlayerJobSelection sel) {
        Path file = selectionsDir.resolve(playerId.toString() + ".json");
        // Locking the selection makes snapshot, write and markClean one step, so the last save to
        // run writes the newest state.
        try {
            synchronized (sel) {
                String json = toJsonArray(sel.toConfigKeyList());
                Files.writeString(file, json, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                // This is reached only after a successful write, so a failed write leaves the dirty
                // flag as it was for onPlayerLeave or shutdown to retry.
                sel.markClean();
            }
        } catch (IOException e) {
            Main.getInstance().getLogger().at(Level.WARNING)
                    .log("[FenriNia] Failed to save selection for " + playerId + ": " + e.getMessage());
        }
    }

    // ===================== JSON HELPERS =====================

    /** Parse a JSON array like ["a","b","c"] into a list of strings. */
    private static List<String> parseJsonArray(String json) {
        List<String> list = new ArrayList<>();
        // Brackets and quotes are optional, and null or blank input gives an empty list. For
        // example, ` ["mining", "farming"] ` gives [mining, farming].
        if (json == null || json.isBlank()) {
            return list;
        }

        String content = json.trim();
        if (content.startsWith("[")) {
            content = content.substring(1);
        }
        if (content.endsWith("]")) {
            content = content.substring(0, content.length() - 1);
        }

        if (content.isBlank()) {
            return list;
        }

        for (String part : content.split(",")) {
            String trimmed = part.trim();
            // Quotes are stripped only when present at both ends, and empty entries are dropped,
            // so ["mining",,"farming"] also gives [mining, farming].
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                trimmed = trimmed.substring(1, trimmed.length() - 1);
            }
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }

        return list;
    }

    /** Convert a list of strings into a JSON array string. */
    private static String toJsonArray(List<String> items) {
        // For example, [mining, farming] gives ["mining","farming"], and an empty list gives "[]".
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("\"").append(items.get(i)).append("\"");
        }
        sb.append("]");
        return sb.toString();
    }
}
