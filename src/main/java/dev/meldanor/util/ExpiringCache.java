/*
 * Keeps values with an optional deadline in an access-ordered map behind one lock, so reads and
 * writes reorder entries and an insert past capacity drops the least recently touched one. get
 * removes an expired entry when it finds one, and cleanup, which size runs first, removes every
 * expired entry. computeIfAbsent chains get, the loader and put.
 */
package dev.meldanor.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * Thread-safe LRU cache with per-entry expiration support.
 */
public final class ExpiringCache<K, V> {

	private static final class CacheNode<V> {
		final V value;
		final long expiresAt;

		CacheNode(V value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		/**
		 * An expiresAt of 0 marks an entry that never expires; with expiresAt 1500 the entry
		 * counts as expired from now 1500 onward.
		 */
		boolean isExpired(long now) {
			return this.expiresAt > 0 && now >= this.expiresAt;
		}
	}

	private final long defaultTtlMillis;
	private final int maxCapacity;
	private final Map<K, CacheNode<V>> storage;
	private final ReentrantLock lock = new ReentrantLock();

	public ExpiringCache(long defaultTtlMillis, int maxCapacity) {
		this.defaultTtlMillis = defaultTtlMillis;
		// Capacity is floored at 1, so a zero or negative argument still keeps one entry.
		this.maxCapacity = Math.max(1, maxCapacity);
		// The true flag orders entries by access, so the storage.get call in get also moves that
		// entry away from eviction.
		this.storage = new LinkedHashMap<K, CacheNode<V>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, CacheNode<V>> eldest) {
				return size() > ExpiringCache.this.maxCapacity;
			}
		};
	}

	public static <K, V> ExpiringCache<K, V> create(long defaultTtlMillis, int maxCapacity) {
		return new ExpiringCache<>(defaultTtlMillis, maxCapacity);
	}

	public void put(K key, V value) {
		put(key, value, this.defaultTtlMillis);
	}

	public void put(K key, V value, long ttlMillis) {
		long now = System.currentTimeMillis();
		// A ttl of zero or less gives 0, meaning no expiry; a ttl of 500 at now 1000 gives 1500.
		long exp = (ttlMillis > 0) ? (now + ttlMillis) : 0;
		lock.lock();
		try {
			storage.put(key, new CacheNode<>(value, exp));
		} finally {
			lock.unlock();
		}
	}

	public V get(K key) {
		long now = System.currentTimeMillis();
		lock.lock();
		try {
			CacheNode<V> entry = storage.get(key);
			if (entry == null) return null;
			if (entry.isExpired(now)) {
				storage.remove(key);
				return null;
			}
			return entry.value;
		} finally {
			lock.unlock();
		}
	}

	public V computeIfAbsent(K key, Function<K, V> loader) {
		return computeIfAbsent(key, this.defaultTtlMillis, loader);
	}

	public V computeIfAbsent(K key, long ttlMillis, Function<K, V> loader) {
		V existing = get(key);
		// A null from get means absent or expired; a null from the loader is returned but not
		// stored.
		if (existing != null) return existing;
		V computed = loader.apply(key);
		if (computed != null) {
			put(key, computed, ttlMillis);
		}
		return computed;
	}

	public V remove(K key) {
		lock.lock();
		try {
			CacheNode<V> removed = storage.remove(key);
			return (removed != null) ? removed.value : null;
		} finally {
			lock.unlock();
		}
	}

	public void clear() {
		lock.lock();
		try {
			storage.clear();
		} finally {
			lock.unlock();
		}
	}

	public int size() {
		// Purging first keeps entries already past their deadline out of the count.
		cleanup();
		lock.lock();
		try {
			return storage.size();
		} finally {
			lock.unlock();
		}
	}

	public void cleanup() {
		long now = System.currentTimeMillis();
		lock.lock();
		try {
			Iterator<Map.Entry<K, CacheNode<V>>> it = storage.entrySet().iterator();
			while (it.hasNext()) {
				if (it.next().getValue().isExpired(now)) {
					it.remove();
				}
			}
		} finally {
			lock.unlock();
		}
	}
}
