package dev.meldanor.ui;

/**
 * Minimal exponential-smoothing animation primitive.
 *
 * <p>Tracks two ticks of history so {@link #render(float)} can interpolate
 * between the end of the previous tick and the end of the current tick using
 * {@code partialTick}. Call {@link #update(float)} exactly once per game tick.
 */
public final class AnimatedValue {

	private float current;
	private float target;
	private float previous;

	public AnimatedValue(float initial) {
		this.current = initial;
		this.target = initial;
		this.previous = initial;
	}

	public float get() {
		return current;
	}

	public float getTarget() {
		return target;
	}

	public void set(float target) {
		this.target = target;
	}

	/** Forces the value, skipping interpolation, both this tick and the prior tick. */
	public void snap(float value) {
		this.current = value;
		this.target = value;
		this.previous = value;
	}

	/**
	 * Advances one tick toward the target. Call exactly once per game tick.
	 *
	 * @param factor smoothing factor, clamped to {@code [0, 1]} - 1 snaps instantly,
	 *               smaller values lag behind more.
	 */
	public void update(float factor) {
		// previous is captured before current moves, so render(0) gives the end of the last tick
		// and render(1) the end of this one.
		this.previous = this.current;
		float clamped = Math.max(0.0F, Math.min(1.0F, factor));
		// Each tick closes a fraction of the gap: from 0 toward 10 with factor 0.5 gives 5, then
		// 7.5. Below 1 it only approaches the target, hence isSettled's epsilon.
		this.current += (this.target - this.current) * clamped;
	}

	public float render(float partialTick) {
		// partialTick is not clamped, so values outside [0, 1] extrapolate.
		return this.previous + (this.current - this.previous) * partialTick;
	}

	/** Returns true when the value has effectively settled on the target. */
	public boolean isSettled(float epsilon) {
		return Math.abs(this.target - this.current) <= epsilon;
	}
}
