/*
 * Checks a value that eases toward its target on each update and interpolates between its last two
 * ticks for rendering.
 */
package dev.meldanor.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AnimatedValueTest {
	@Test
	void updateClosesTheClampedGapAndRenderInterpolates() {
		AnimatedValue value = new AnimatedValue(0);
		value.set(10);
		value.update(0.5F);
		value.update(0.5F);
		// Each update closes that fraction of the gap: 0 to 5, then 5 to 7.5. render(0.5) lands
		// halfway between, at 6.25.
		assertEquals(7.5F, value.get());
		assertEquals(5F, value.render(0));
		assertEquals(6.25F, value.render(0.5F));
		assertEquals(7.5F, value.render(1));
		assertFalse(value.isSettled(0.01F));
		// Fractions are clamped to 0..1, so 2 reaches the target and -1 leaves the value where it
		// is.
		value.update(2);
		assertEquals(10F, value.get());
		assertTrue(value.isSettled(0.01F));
		value.set(20);
		value.update(-1);
		assertEquals(10F, value.get());
	}

	@Test
	void snapForcesBothTicks() {
		AnimatedValue value = new AnimatedValue(0);
		value.set(10);
		value.update(0.5F);
		value.snap(3);
		assertEquals(3F, value.render(0));
		assertEquals(3F, value.render(1));
		assertTrue(value.isSettled(0));
	}
}
