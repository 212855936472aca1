package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;

/**
 * Snow for the freeze powerup: point sprite flakes that fall along gravity inside a box and wrap
 * around at its sides. The number shown follows the density, which fades in and out.
 */
public final class SnowParticles extends PointSprites {
	private static final int MAX_FLAKES = 400;

	private static final float FALL_SPEED = 6.0f;
	private static final float FLAKE_SIZE = 0.6f;

	// Density change per second, so a full fade takes 2 seconds
	private static final float FADE_RATE = 0.5f;

	/**
	 * Four floats per flake: x, y, z and the sway phase.
	 */
	private float[] flakes = new float[MAX_FLAKES * 4];
	private Vec3 min = new Vec3();
	private Vec3 max = new Vec3();
	private float density = 0.0f;
	private float targetDensity = 0.0f;
	private float time = 0.0f;

	public SnowParticles(int texture) {
		super(texture, MAX_FLAKES);
	}

	public void setBounds(Vec3 min, Vec3 max) {
		this.min.copyFrom(min);
		this.max.copyFrom(max);
	}

	/**
	 * Scatters the flakes through the box and clears the density at once.
	 */
	public void reset() {
		for (int i = 0; i < MAX_FLAKES; i++) {
			int o = i * 4;
			for (int k = 0; k < 3; k++) {
				flakes[o + k] = min.values[min.offset + k]
						+ (float) Math.random() * (max.values[max.offset + k] - min.values[min.offset + k]);
			}
			// sway phase
			flakes[o + 3] = (float) (Math.random() * 2.0 * Math.PI);
		}

		// Clears density as well as the target, so snow disappears at once with no fade.
		density = 0.0f;
		targetDensity = 0.0f;
		drawn = 0;
		time = 0.0f;
	}

	/**
	 * 0 for no snow, 1 for all flakes; the shown density moves toward it over time.
	 */
	public void setDensity(float density) {
		targetDensity = density;
	}

	public void update(float dt, Vec3 eye, Vec3 gravityDir) {
		if (density < targetDensity) {
			// Example: going from 0 to 1 takes 2 seconds, about 0.0083 per frame at 60 frames per
			// second.
			density = Math.min(targetDensity, density + FADE_RATE * dt);
		} else if (density > targetDensity) {
			density = Math.max(targetDensity, density - FADE_RATE * dt);
		}

		// Example: density 0.25 shows the first 100 flakes. The rest stay where they are until
		// shown again.
		int shown = (int) (density * MAX_FLAKES);
		if (shown == 0) {
			upload(0);
			return;
		}

		// time advances only while flakes are shown, so the sway resumes where it stopped.
		time += dt;
		float fall = FALL_SPEED * dt;

		for (int i = 0; i < shown; i++) {
			int o = i * 4;
			// A slow sideways sway of up to 1 unit per second
			float sway = (float) Math.sin(time + flakes[o + 3]) * dt;
			// Sway acts only on x, whatever the gravity direction.
			flakes[o] = wrap(flakes[o] + gravityDir.getX() * fall + sway, 0);
			flakes[o + 1] = wrap(flakes[o + 1] + gravityDir.getY() * fall, 1);
			flakes[o + 2] = wrap(flakes[o + 2] + gravityDir.getZ() * fall, 2);

			setPoint(i, flakes[o], flakes[o + 1], flakes[o + 2], 0.8f, FLAKE_SIZE, eye);
		}

		upload(shown);
	}

	/**
	 * Brings a coordinate leaving the box on one side back in on the other.
	 */
	private float wrap(float value, int axis) {
		float low = min.values[min.offset + axis];
		float range = max.values[max.offset + axis] - low;
		// On a flat or inverted axis no wrapping is done, because % by zero would give NaN.
		if (range <= 0.0f) {
			return value;
		}

		// Java's % keeps the sign of value - low, so a negative remainder is shifted up by range.
		// Example: low -5, range 10 and value -7 give offset -2, then 8, and a result of 3.
		float offset = (value - low) % range;
		return low + (offset < 0.0f ? offset + range : offset);
	}
}
