/*
 * Holds an immutable summary of frame times in milliseconds. calculate drops non-finite and
 * non-positive samples, sorts the rest, and derives the average, nearest-rank percentiles, the
 * "low" rates, the maximum, a stability score and a spike count.
 */
package dev.meldanor.telemetry;

import java.util.Arrays;

public final class FrameMetrics {
    private final int samples, spikes;
    private final double averageMs, p50, p95, p99, p999, low1, low01, maxMs, stability;

    public FrameMetrics(int samples, double averageMs, double p50, double p95, double p99, double p999,
                        double low1, double low01, double maxMs, double stability, int spikes) {
        this.samples = samples; this.averageMs = averageMs; this.p50 = p50; this.p95 = p95;
        this.p99 = p99; this.p999 = p999; this.low1 = low1; this.low01 = low01;
        this.maxMs = maxMs; this.stability = stability; this.spikes = spikes;
    }
    public int samples() { return samples; }
    public int spikes() { return spikes; }
    public double averageMs() { return averageMs; }
    public double p50() { return p50; }
    public double p95() { return p95; }
    public double p99() { return p99; }
    public double p999() { return p999; }
    public double low1() { return low1; }
    public double low01() { return low01; }
    public double maxMs() { return maxMs; }
    public double stability() { return stability; }
    /**
     * An empty summary has an average of 0, which gives 0 instead of dividing by zero.
     */
    public double averageFps() { return averageMs > 0 ? 1000.0 / averageMs : 0.0; }

    public static FrameMetrics calculate(double[] samples) {
        double[] values = Arrays.stream(samples).filter(Double::isFinite).filter(v -> v > 0).sorted().toArray();
        int n = values.length;
        // With no usable samples, every field is zero.
        if (n == 0) return new FrameMetrics(0,0,0,0,0,0,0,0,0,0,0);
        double sum = 0; for (double v : values) sum += v;
        double avg = sum / n, variance = 0; int spikes = 0;
        // A spike is a frame longer than 50 ms or twice the average, whichever is larger: with a
        // 16 ms average the threshold is 50 ms, with a 40 ms average it is 80 ms.
        for (double v : values) { variance += (v - avg) * (v - avg); if (v > Math.max(50.0, avg * 2.0)) spikes++; }
        return new FrameMetrics(n, avg, percentile(values,0.50), percentile(values,0.95), percentile(values,0.99),
                percentile(values,0.999), low(values,0.01), low(values,0.001), values[n - 1],
                Math.max(0, 100.0 * (1.0 - Math.sqrt(variance / n) / avg)), spikes);
    }

    private static double percentile(double[] sorted, double p) {
        // Nearest rank: with 10 samples, p 0.95 gives ceil(9.5) - 1 = index 9 (the maximum) and p
        // 0.5 gives index 4.
        return sorted[Math.max(0, (int) Math.ceil(sorted.length * p) - 1)];
    }
    private static double low(double[] sorted, double fraction) {
        // Averages the slowest k frames (at least one) and returns them as frames per second: with
        // 1000 samples and fraction 0.01, k is 10, and 10 frames totalling 500 ms give 1000 * 10 /
        // 500 = 20.
        int k = Math.max(1, (int) Math.ceil(sorted.length * fraction));
        double sum = 0;
        for (int i = sorted.length - k; i < sorted.length; i++) sum += sorted[i];
        return 1000.0 * k / sum;
    }
}
