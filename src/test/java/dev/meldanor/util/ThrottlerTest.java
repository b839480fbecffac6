/*
 * Checks that a throttler runs its task only once per interval until reset, and every time when
 * the interval is 0.
 */
package dev.meldanor.util;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ThrottlerTest {
	@Test
	void runsOncePerIntervalUntilReset() {
		AtomicInteger runs = new AtomicInteger();
		Throttler throttler = Throttler.create(60_000);
		assertTrue(throttler.tryRun(runs::incrementAndGet));
		// The 60 s interval keeps the second call from running within this test.
		assertFalse(throttler.tryRun(runs::incrementAndGet));
		throttler.reset();
		assertTrue(throttler.tryRun(runs::incrementAndGet));
		assertEquals(2, runs.get());

		Throttler always = Throttler.create(0);
		assertTrue(always.tryRun(runs::incrementAndGet));
		assertTrue(always.tryRun(runs::incrementAndGet));
	}
}
