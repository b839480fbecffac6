package dev.meldanor.util;

public final class Throttler {

	private final long intervalMillis;
	private long lastExecutionTime;
	private final Object lock = new Object();

	public Throttler(long intervalMillis) {
		this.intervalMillis = Math.max(0, intervalMillis);
	}

	public static Throttler create(long intervalMillis) {
		return new Throttler(intervalMillis);
	}

	/**
	 * Executes the task if the interval has elapsed.
	 *
	 * @return {@code true} if the task was run.
	 */
	public boolean tryRun(Runnable action) {
		long now = System.currentTimeMillis();
		synchronized (this.lock) {
			// lastExecutionTime starts at 0 and reset restores it, so the next call normally runs.
			// An interval of 0 always runs.
			if (now - this.lastExecutionTime >= this.intervalMillis) {
				this.lastExecutionTime = now;
				// The action runs while the lock is held, so concurrent callers wait and then see
				// the new time.
				action.run();
				return true;
			}
			return false;
		}
	}

	public void reset() {
		synchronized (this.lock) {
			this.lastExecutionTime = 0;
		}
	}
}
