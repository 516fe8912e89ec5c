/*
 * Holds one pending challenge: both players' ids and names, the chosen settings as a Pick, and its
 * creation time, from which expiry and the countdown are worked out. A scheduled expiry task can
 * be attached and later cancelled.
 */
package net.beltaza.duels;

import java.util.UUID;

import net.beltaza.duels.lib.platform.Scheduler;

/**
 * An open challenge.
 */
public final class DuelRequest {

    private final UUID from;
    private final String fromName;
    private final UUID to;
    private final String toName;
    private final DuelManager.Pick pick;
    private final long createdAt;
    /**
     * Null when no task is attached or after cancelExpiry.
     */
    private volatile Scheduler.Task expiry;

    public DuelRequest(UUID from, String fromName, UUID to, String toName,
                       DuelManager.Pick pick, long createdAt) {
        this.from = from;
        this.fromName = fromName;
        this.to = to;
        this.toName = toName;
        this.pick = pick;
        this.createdAt = createdAt;
    }

    public UUID from() { return from; }

    public String fromName() { return fromName; }

    public UUID to() { return to; }

    public String toName() { return toName; }

    public DuelManager.Pick pick() { return pick; }

    void expiry(Scheduler.Task expiry) { this.expiry = expiry; }

    /** Cancels the pending expiry task, if any. */
    void cancelExpiry() {
        Scheduler.Task task = expiry;
        // Cleared before cancelling, so a second call finds null and does nothing.
        expiry = null;
        if (task != null) task.cancel();
    }

    public boolean expired(long timeout) {
        // A timeout of zero or less means the request never expires.
        return timeout > 0 && System.currentTimeMillis() - createdAt >= timeout;
    }

    /** Seconds left until the request expires. */
    public long secondsLeft(long timeout) {
        if (timeout <= 0) return 0;
        // Integer division rounds down: with a 30000 ms timeout and 12500 ms elapsed, 17500 / 1000
        // gives 17; once past the timeout it stays at 0.
        return Math.max(0, (timeout - (System.currentTimeMillis() - createdAt)) / 1000);
    }
}
