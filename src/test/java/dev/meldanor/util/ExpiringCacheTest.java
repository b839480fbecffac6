/*
 * Checks the cache's per-entry expiry, least-recently-used eviction at capacity, and how
 * computeIfAbsent calls its loader.
 */
package dev.meldanor.util;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class ExpiringCacheTest {
	@Test
	void entriesExpireAfterTheirTtlUnlessItIsNotPositive() throws InterruptedException {
		ExpiringCache<String, String> cache = ExpiringCache.create(60_000, 10);
		cache.put("kept", "a");
		cache.put("short", "b", 20);
		cache.put("zero", "c", 0);
		// A TTL of zero or below means the entry never expires, unlike the 20 ms entry.
		cache.put("negative", "d", -1);
		Thread.sleep(120);
		// After 120 ms only the 20 ms entry has lapsed, and size already leaves it out.
		assertEquals(3, cache.size());
		assertNull(cache.get("short"));
		assertEquals("a", cache.get("kept"));
		assertEquals("c", cache.get("zero"));
		assertEquals("d", cache.get("negative"));
	}

	@Test
	void overCapacityTheLeastRecentlyUsedIsEvicted() {
		ExpiringCache<String, String> cache = ExpiringCache.create(0, 2);
		cache.put("a", "1");
		cache.put("b", "2");
		cache.get("a");
		// Reading a makes b the least recently used, so b is evicted when c exceeds the capacity
		// of 2.
		cache.put("c", "3");
		assertNull(cache.get("b"));
		assertEquals("1", cache.get("a"));
		assertEquals("3", cache.get("c"));
	}

	@Test
	void computeIfAbsentLoadsOnceAndDoesNotCacheNull() {
		ExpiringCache<String, String> cache = ExpiringCache.create(0, 10);
		AtomicInteger loads = new AtomicInteger();
		assertEquals("A", cache.computeIfAbsent("a", key -> {
			loads.incrementAndGet();
			return key.toUpperCase();
		}));
		assertEquals("A", cache.computeIfAbsent("a", key -> "other"));
		Function<String, String> nothing = key -> {
			loads.incrementAndGet();
			return null;
		};
		assertNull(cache.computeIfAbsent("n", nothing));
		assertNull(cache.computeIfAbsent("n", nothing));
		// One load for a, then two for n, because a null result is not stored.
		assertEquals(3, loads.get());
	}
}
