/*
 * Checks frame-time statistics on millisecond samples whose results can be worked out by hand, and
 * checks that invalid samples are dropped.
 */
package dev.meldanor.telemetry;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class FrameMetricsTest {
    @Test
    void knownSamplesGiveNearestRankPercentilesLowsAndSpikes() {
        double[] samples = new double[200];
        Arrays.fill(samples, 10);
        samples[0] = 200;
        samples[1] = 40;
        samples[2] = 20;
        FrameMetrics metrics = FrameMetrics.calculate(samples);
        assertEquals(200, metrics.samples());
        assertEquals(11.15, metrics.averageMs(), 1e-9);
        assertEquals(10, metrics.p50());
        assertEquals(10, metrics.p95());
        // Nearest rank: p99 takes sorted position ceil(0.99 * 200) = 198, which holds 20, and
        // p99.9 takes position 200, the 200 ms frame.
        assertEquals(20, metrics.p99());
        assertEquals(200, metrics.p999());
        // The worst 1% is 2 frames, 200 and 40 ms, giving 2 frames per 240 ms, about 8.33 fps.
        assertEquals(1000.0 * 2 / 240, metrics.low1(), 1e-9);
        assertEquals(5, metrics.low01(), 1e-9);
        assertEquals(200, metrics.maxMs());
        assertEquals(0, metrics.stability());
        assertEquals(1, metrics.spikes());
    }

    @Test
    void invalidSamplesAreDroppedAndNoneGiveZeros() {
        FrameMetrics metrics = FrameMetrics.calculate(new double[] {10, Double.NaN, -1, 0, Double.POSITIVE_INFINITY, 20});
        assertEquals(2, metrics.samples());
        assertEquals(15, metrics.averageMs(), 1e-9);
        // Only 10 and 20 remain: mean 15, each 5 away from it, so stability is 100 * (1 - 5 / 15),
        // about 66.7.
        assertEquals(100.0 * (1 - 5.0 / 15), metrics.stability(), 1e-9);

        FrameMetrics none = FrameMetrics.calculate(new double[] {Double.NaN, 0});
        assertEquals(0, none.samples());
        assertEquals(0, none.averageMs());
        assertEquals(0, none.low1());
        assertEquals(0, none.maxMs());
    }
}
