package com.fenrinia.selector;

import javax.annotation.Nullable;

/**
 * Result of a job toggle — carries both the result and any displaced job.
 */
public record ToggleOutcome(ToggleResult result, @Nullable JobType swappedOut) {
    /**
     * For outcomes where nothing was displaced; swappedOut is null.
     */
    public static ToggleOutcome of(ToggleResult result) { return new ToggleOutcome(result, null); }
}
