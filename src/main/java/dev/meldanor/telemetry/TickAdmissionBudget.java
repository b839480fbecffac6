/*
 * Counts admitted requests per tick, resetting both counters the first time a new tick number
 * arrives.
 */
package dev.meldanor.telemetry;

/** Per-tick admission budget; far requests may use at most half of the budget. */
public final class TickAdmissionBudget {
    private long tick = Long.MIN_VALUE; private int near, far;
    public boolean allow(long currentTick, double distanceSquared, int budget, int maxDistance) {
        if (tick != currentTick) { tick = currentTick; near = 0; far = 0; }
        if (distanceSquared > (double) maxDistance * maxDistance) return false;
        // Requests within a squared distance of 256 count as near and face only the shared total.
        // With a budget of 10, far requests stop at 5, and a budget of 1 admits no far requests,
        // since 1 / 2 is 0.
        if (distanceSquared <= 256) {
            if (near + far >= budget) return false;
            near++; return true;
        }
        if (far < budget / 2 && near + far < budget) { far++; return true; }
        return false;
    }
    public void reset() {
        tick = Long.MIN_VALUE; near = 0; far = 0;
    }
}
