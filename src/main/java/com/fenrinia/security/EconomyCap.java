package com.fenrinia.security;

/**
 * Caps the money one reward system injects into the economy per hour. The hour starts with the
 * first injection after the previous one ran out.
 */
public class EconomyCap {
    private static final long WINDOW_MS = 3_600_000L;

    private double maxPerHour = Double.MAX_VALUE;
    private boolean enabled = false;
    private double injectedThisWindow;
    private long windowStart;

    /**
     * Starting a new configuration also starts a fresh hour.
     */
    public synchronized void configure(double maxPerHour, boolean enabled) {
        this.maxPerHour = maxPerHour;
        this.enabled = enabled;
        this.injectedThisWindow = 0;
        this.windowStart = System.currentTimeMillis();
    }

    /**
     * Counts the amount against this hour's budget. Returns false, counting nothing, when the
     * amount would take the hour past the cap.
     */
    public synchronized boolean tryInject(double amount) {
        if (!enabled) return true;

        long now = System.currentTimeMillis();
        if (now - windowStart >= WINDOW_MS) {
            windowStart = now;
            injectedThisWindow = 0;
        }
        if (injectedThisWindow + amount > maxPerHour) {
            return false;
        }
        injectedThisWindow += amount;
        return true;
    }
}
