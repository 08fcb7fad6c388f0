// Replacement for the Ecotale economy plugin's rate limiter: a token bucket per player.
package com.ecotale.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiter {

    private static final long IDLE_MS = 60_000;

    private final int capacity;
    private final double refillPerMs;
    private final Map<UUID, double[]> buckets = new ConcurrentHashMap<>();

    public RateLimiter(int capacity, int refillPerSecond) {
        this.capacity = capacity;
        this.refillPerMs = refillPerSecond / 1000.0;
    }

    /** Takes one token from the player's bucket; false when it is empty. */
    public boolean tryAcquire(UUID playerUuid) {
        long now = System.currentTimeMillis();
        // Each bucket holds its tokens and the time they were last counted.
        double[] bucket = buckets.computeIfAbsent(playerUuid, id -> new double[] {capacity, now});
        synchronized (bucket) {
            bucket[0] = Math.min(capacity, bucket[0] + (now - bucket[1]) * refillPerMs);
            bucket[1] = now;
            if (bucket[0] < 1) {
                return false;
            }
            bucket[0]--;
            return true;
        }
    }

    /** Drops buckets idle for a minute; they would be full again anyway. */
    public void cleanup() {
        long now = System.currentTimeMillis();
        buckets.values().removeIf(bucket -> now - bucket[1] > IDLE_MS);
    }

    public void resetBucket(UUID playerUuid) {
        buckets.remove(playerUuid);
    }
}
