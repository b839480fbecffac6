/*
 * Stores frame times and their capture timestamps in a fixed circular buffer, where add overwrites
 * the oldest slot once the buffer is full. snapshot returns the newest samples inside a time
 * window, oldest first.
 */
package dev.meldanor.telemetry;

public final class RollingFrameRing {
    private final double[] values; private final long[] times; private int cursor, size; private double latest;

    public RollingFrameRing() {
        this(65_536);
    }

    public RollingFrameRing(int capacity) {
        // Capacities below 64 are raised to 64.
        int cap = Math.max(64, capacity); values = new double[cap]; times = new long[cap];
    }

    public void add(long nowNanos, double ms) {
        if (!Double.isFinite(ms) || ms <= 0) return;
        // cursor always points at the next slot to write.
        values[cursor] = ms; times[cursor] = nowNanos; cursor = (cursor + 1) % values.length;
        size = Math.min(size + 1, values.length); latest = ms;
    }

    public double latest() {
        return latest;
    }

    /**
     * Changes only the reported latest value, not the buffer.
     */
    public void setLatest(double ms) {
        if (Double.isFinite(ms) && ms > 0) latest = ms;
    }

    public double[] snapshot(long nowNanos, int seconds) {
        // Walks back from the newest sample and stops at the first one older than the cutoff, so
        // timestamps must not decrease in insertion order; with 5 seconds the cutoff is now minus
        // 5,000,000,000 ns.
        long cutoff = nowNanos - seconds * 1_000_000_000L; int count = 0;
        for (int i = 0; i < size; i++) {
            int index = Math.floorMod(cursor - 1 - i, values.length);
            if (times[index] < cutoff) break; count++;
        }
        double[] out = new double[count];
        for (int i = 0; i < count; i++) out[i] = values[Math.floorMod(cursor - count + i, values.length)];
        return out;
    }

    public void clear() {
        // Old values stay in the arrays but can no longer be reached because size is 0.
        size = 0; cursor = 0; latest = 0;
    }
}
