package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;

/**
 * Pool of textured point sprites that fly out from an emitter, slow down and fade. Each vertex is
 * position, colour and point size, the layout of drawWithTexture. The owner draws it after its own
 * transform is popped, so positions are in the owner's parent space.
 */
public final class ParticleManager extends PointSprites {
	// Floats per particle in state: position, velocity, age, life
	private static final int STATE = 8;

	// Velocity halves in half a second
	private static final float DRAG = 2.0f;

	/** Mode flag: emit in every direction instead of only in the xy plane. */
	private static final int MODE_SPHERE = 1;

	/** Mode flag: particles shrink as they age, as well as fading. */
	private static final int MODE_SHRINK = 8;

	private int capacity;
	private float size;
	private int count = 0;
	private float[] state;
	private float originX = 0.0f;
	private float originY = 0.0f;
	private int mode;
	private float gravity;
	private float timeScale;

	/**
	 * size is the particle's width in world units; the point size in pixels follows from its
	 * distance to the eye given to update.
	 */
	public ParticleManager(int texture, int capacity, float size) {
		super(texture, capacity);
		this.capacity = capacity;
		this.size = size;

		// Eight floats per particle: x, y, z, vx, vy, vz, age and life.
		state = new float[capacity * STATE];

		init();
	}

	/**
	 * Back to the defaults: flat emission, no gravity, normal speed, and no particles.
	 */
	public void init() {
		mode = 0;
		gravity = 0.0f;
		timeScale = 1.0f;
		reset();
	}

	public void reset() {
		count = 0;
		// drawn is cleared as well, so nothing is drawn until the next update.
		drawn = 0;
	}

	/**
	 * Combination of MODE_SPHERE (1) and MODE_SHRINK (8).
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Emitter position; emit offsets are added to it.
	 */
	public void setOrigin(float x, float y) {
		originX = x;
		originY = y;
	}

	/**
	 * Fraction of the gravity vector given to update that accelerates the particles.
	 */
	public void setGravity(float gravity) {
		this.gravity = gravity;
	}

	public void setTimeScale(float timeScale) {
		this.timeScale = timeScale;
	}

	/**
	 * Adds up to count particles at the origin plus (x, y), each with a random direction, a speed
	 * between minSpeed and maxSpeed, and a life of 0.75 to 1.25 times life seconds. Particles
	 * beyond the capacity are dropped.
	 */
	public void emit(float x, float y, int count, float minSpeed, float maxSpeed, float life) {
		// The parameter count is the number requested, and this.count is the live total. Once the
		// pool is full, further requests are dropped silently.
		for (int i = 0; i < count && this.count < capacity; i++) {
			int o = this.count++ * STATE;
			float speed = minSpeed + (float) Math.random() * (maxSpeed - minSpeed);
			float angle = (float) (Math.random() * 2.0 * Math.PI);
			// For a sphere, z is uniform in -1..1 and the xy circle shrinks to match
			float z = (mode & MODE_SPHERE) != 0 ? (float) Math.random() * 2.0f - 1.0f : 0.0f;
			// In flat mode z is 0 and r is 1, so speed lies entirely in the xy plane.
			float r = (float) Math.sqrt(1.0f - z * z);

			state[o] = originX + x;
			state[o + 1] = originY + y;
			state[o + 2] = 0.0f;
			state[o + 3] = r * (float) Math.cos(angle) * speed;
			state[o + 4] = r * (float) Math.sin(angle) * speed;
			state[o + 5] = z * speed;
			state[o + 6] = 0.0f;
			// Example: a life of 2 gives each particle between 1.5 and 2.5 seconds.
			state[o + 7] = life * (0.75f + 0.5f * (float) Math.random());
		}
	}

	/**
	 * Moves the particles by dt times the time scale and rebuilds the vertex data. Dead particles
	 * are replaced by the last one, so the live ones stay at the front.
	 */
	public void update(Vec3 gravity, float dt, Vec3 eye) {
		dt *= timeScale;
		// Gravity is added to the velocity as a per-step increment scaled by dt.
		float gx = gravity.getX() * this.gravity * dt;
		float gy = gravity.getY() * this.gravity * dt;
		float gz = gravity.getZ() * this.gravity * dt;
		// This divisor stays positive for any dt, whereas 1 - DRAG * dt would reverse the velocity
		// when dt is large. Example: dt 0.5 gives 0.5.
		float damping = 1.0f / (1.0f + DRAG * dt);

		for (int i = 0; i < count;) {
			int o = i * STATE;
			state[o + 6] += dt;
			// The last particle is copied into slot i, and i is not advanced, so the moved
			// particle is still updated this frame. When i is itself the last particle, the copy
			// is onto itself.
			if (state[o + 6] >= state[o + 7]) {
				count--;
				System.arraycopy(state, count * STATE, state, o, STATE);
				continue;
			}

			state[o + 3] = (state[o + 3] + gx) * damping;
			state[o + 4] = (state[o + 4] + gy) * damping;
			state[o + 5] = (state[o + 5] + gz) * damping;
			state[o] += state[o + 3] * dt;
			state[o + 1] += state[o + 4] * dt;
			state[o + 2] += state[o + 5] * dt;

			// Example: age 0.3 out of a life of 1.2 leaves 0.75. This is the alpha, and with
			// MODE_SHRINK it is also the width factor.
			float left = 1.0f - state[o + 6] / state[o + 7];
			float width = (mode & MODE_SHRINK) != 0 ? size * left : size;
			setPoint(i, state[o], state[o + 1], state[o + 2], left, width, eye);
			i++;
		}

		// Emits after this update wait for the next one to be drawn
		upload(count);
	}
}
