package com.fenrinia.selector;

/**
 * Result of a toggle attempt.
 */
public enum ToggleResult {
    ACTIVATED,           // newly enabled, slot was available
    DEACTIVATED,         // was active, now disabled
    ALREADY_ACTIVE,      // redundant call on an already-active job
    SLOTS_FULL,          // no free slot
    /**
     * toggle() returns this instead of SLOTS_FULL when slots are full. The displaced job comes
     * from getLastSwappedOut().
     */
    SWAPPED,             // job activated, oldest active job was auto-displaced
    NOT_AVAILABLE,       // job not available to this player
    COOLDOWN             // toggle cooldown active
}
