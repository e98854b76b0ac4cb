/*
 * The state is kept in fields that are changed only inside the synchronized tryAcquire, so
 * concurrent callers are counted one at a time. The bucket starts full, so the first maxTokens
 * calls can all pass, held apart only by the minimum interval.
 */
package com.nordaza.tagmanager.util;

/**
 * A token bucket: it holds at most maxTokens, regains one every refillMillis, and lets no call go
 * within minIntervalMillis of the last one that went.
 */
public class RateLimiter {

    private final int maxTokens;
    private final long refillMillis;
    private final long minIntervalMillis;
    private final String name;
    private double tokens;
    private long lastRefill;
    private long lastAcquire;

    public RateLimiter(int maxTokens, long refillMillis, long minIntervalMillis, String name) {
        this.maxTokens = maxTokens;
        this.refillMillis = refillMillis;
        this.minIntervalMillis = minIntervalMillis;
        this.name = name;
        this.tokens = maxTokens;
        this.lastRefill = System.currentTimeMillis();
    }

    /**
     * True, and one token is spent, when a call may go now.
     */
    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        // Refill is fractional and capped: with maxTokens 5, refillMillis 1000, 2 tokens and 500
        // ms elapsed, tokens becomes 2.5. Fractions add up across calls, and this runs even for
        // calls that are then rejected.
        tokens = Math.min(maxTokens, tokens + (double) (now - lastRefill) / refillMillis);
        lastRefill = now;
        // lastAcquire is 0 until a call has gone through, so the first call skips the interval
        // check.
        if (lastAcquire != 0 && now - lastAcquire < minIntervalMillis) {
            Logger.warn(name + " throttled: within " + minIntervalMillis + " ms of the last call");
            return false;
        }
        if (tokens < 1) {
            Logger.warn(name + " throttled: no tokens left");
            return false;
        }
        // A token is spent and lastAcquire moved only on success, so rejected calls do not push
        // back the interval.
        tokens--;
        lastAcquire = now;
        return true;
    }
}
