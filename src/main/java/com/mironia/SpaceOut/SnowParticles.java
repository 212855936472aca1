package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

import java.nio.Buffer;

/**
 * Snow for the freeze powerup: point sprite flakes that fall along gravity inside a box and wrap
 * around at its sides. The number shown follows the density, which fades in and out.
 */
public final class SnowParticles extends SceneNode {
	private static final int MAX_FLAKES = 400;

	// Floats per vertex: position, rgba, point size, the layout of drawWithTexture
	private static final int VERTEX = 8;

	private static final float FALL_SPEED = 6.0f;
	private static final float FLAKE_SIZE = 0.6f;

	// Density change per second, so a full fade takes 2 seconds
	private static final float FADE_RATE = 0.5f;

	private int texture;
	private float[] flakes = new float[MAX_FLAKES * 4];
	private float[] vertices = new float[MAX_FLAKES * VERTEX];
	private Vec3 min = new Vec3();
	private Vec3 max = new Vec3();
	private float density = 0.0f;
	private float targetDensity = 0.0f;
	private int drawn = 0;
	private float pointSize = 1.0f;
	private float time = 0.0f;

	public SnowParticles(int texture) {
		this.texture = texture;

		useArrayStorage = true;
		uploadFloats(vertices);
		drawMode = 20;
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
			density = Math.min(targetDensity, density + FADE_RATE * dt);
		} else if (density > targetDensity) {
			density = Math.max(targetDensity, density - FADE_RATE * dt);
		}

		drawn = (int) (density * MAX_FLAKES);
		if (drawn == 0) {
			return;
		}

		time += dt;
		float fall = FALL_SPEED * dt;
		float totalPixels = 0.0f;

		for (int i = 0; i < drawn; i++) {
			int o = i * 4;
			// A slow sideways sway of up to 1 unit per second
			float sway = (float) Math.sin(time + flakes[o + 3]) * dt;
			flakes[o] = wrap(flakes[o] + gravityDir.getX() * fall + sway, 0);
			flakes[o + 1] = wrap(flakes[o + 1] + gravityDir.getY() * fall, 1);
			flakes[o + 2] = wrap(flakes[o + 2] + gravityDir.getZ() * fall, 2);

			float pixels = ParticleManager.toPixels(FLAKE_SIZE, flakes[o], flakes[o + 1], flakes[o + 2], eye);
			totalPixels += pixels;

			int v = i * VERTEX;
			vertices[v] = flakes[o];
			vertices[v + 1] = flakes[o + 1];
			vertices[v + 2] = flakes[o + 2];
			vertices[v + 3] = 1.0f;
			vertices[v + 4] = 1.0f;
			vertices[v + 5] = 1.0f;
			vertices[v + 6] = 0.8f;
			vertices[v + 7] = pixels;
		}

		// Used when the device has no point size array
		pointSize = totalPixels / drawn;
		((Buffer) vertexBuffer).position(0);
		vertexBuffer.put(vertices, 0, drawn * VERTEX);
		((Buffer) vertexBuffer).position(0);
		vertexDirty = true;
	}

	/**
	 * Brings a coordinate leaving the box on one side back in on the other.
	 */
	private float wrap(float value, int axis) {
		float low = min.values[min.offset + axis];
		float range = max.values[max.offset + axis] - low;
		if (range <= 0.0f) {
			return value;
		}

		float offset = (value - low) % range;
		return low + (offset < 0.0f ? offset + range : offset);
	}

	@Override
	public void draw(GlRenderer renderer) {
		if (!visible || drawn == 0) {
			return;
		}

		prepareDraw(renderer);
		drawWithTexture(renderer);
		renderer.bindTexture(texture);
		renderer.pushMode(0);
		renderer.setParam(drawn, pointSize);
		renderer.popMode();
		endDraw(renderer);
	}
}
