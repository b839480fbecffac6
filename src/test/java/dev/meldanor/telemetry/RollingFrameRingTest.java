/*
 * Checks the rolling ring of timestamped frame times: window selection, overwrite order once full,
 * and rejection of invalid samples.
 */
package dev.meldanor.telemetry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RollingFrameRingTest {
    static final long SECOND = 1_000_000_000L;

    @Test
    void snapshotKeepsTheWindowOldestFirstAndOverwritesWhenFull() {
        RollingFrameRing ring = new RollingFrameRing(64);
        for (int i = 0; i < 70; i++) ring.add(i * SECOND, i + 1);
        // Samples sit one second apart with values i + 1. A 2 s window at 69 s keeps times 67, 68
        // and 69, so both ends are inclusive.
        assertArrayEquals(new double[] {68, 69, 70}, ring.snapshot(69 * SECOND, 2));
        double[] all = ring.snapshot(69 * SECOND, 1000);
        assertEquals(64, all.length);
        // 70 samples in 64 slots overwrite the first six, so the oldest value left is 7.
        assertEquals(7, all[0]);
        assertEquals(70, all[63]);
    }

    @Test
    void invalidSamplesAreIgnoredAndClearEmpties() {
        RollingFrameRing ring = new RollingFrameRing(64);
        ring.add(0, 16);
        ring.add(SECOND, Double.NaN);
        ring.add(SECOND, 0);
        ring.add(SECOND, -5);
        // NaN, zero and negative frame times are skipped.
        assertArrayEquals(new double[] {16}, ring.snapshot(SECOND, 10));
        assertEquals(16, ring.latest());
        ring.clear();
        assertArrayEquals(new double[0], ring.snapshot(SECOND, 10));
    }
}
