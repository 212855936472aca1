package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

import java.nio.Buffer;

/**
 * Textured point sprites, one vertex each: position, colour and point size, the layout of
 * drawWithTexture. ParticleManager and SnowParticles set the points; this uploads and draws them.
 */
abstract class PointSprites extends SceneNode {
	// Floats per vertex: position, rgba, point size
	private static final int VERTEX = 8;

	private final int texture;
	private final float[] vertices;
	private float pointSize = 1.0f;
	/**
	 * Number of points that draw issues. Set by upload and cleared by the subclasses' reset.
	 */
	protected int drawn = 0;

	PointSprites(int texture, int capacity) {
		this.texture = texture;
		vertices = new float[capacity * VERTEX];

		// Rewritten every frame, so it is kept in the double buffered storage
		useArrayStorage = true;
		uploadFloats(vertices);
		drawMode = 20;
	}

	/**
	 * Point i: white with the given alpha, width world units wide as seen from the eye.
	 */
	protected final void setPoint(int i, float x, float y, float z, float alpha, float width, Vec3 eye) {
		int v = i * VERTEX;
		vertices[v] = x;
		vertices[v + 1] = y;
		vertices[v + 2] = z;
		// RGB is always white, so alpha is the only colour that varies per point.
		vertices[v + 3] = 1.0f;
		vertices[v + 4] = 1.0f;
		vertices[v + 5] = 1.0f;
		vertices[v + 6] = alpha;
		vertices[v + 7] = toPixels(width, x, y, z, eye);
	}

	/**
	 * Draws the first count points from now on.
	 */
	protected final void upload(int count) {
		drawn = count;
		if (count == 0) {
			return;
		}

		// The mean size is used when the device has no point size array
		float totalPixels = 0.0f;
		for (int i = 0; i < count; i++) {
			totalPixels += vertices[i * VERTEX + 7];
		}
		// Example: sizes of 4, 6 and 8 pixels give a shared size of 6.
		pointSize = totalPixels / count;
		((Buffer) vertexBuffer).position(0);
		// Only the live points are copied. Older data beyond count stays in the buffer, but draw
		// issues only drawn points.
		vertexBuffer.put(vertices, 0, count * VERTEX);
		((Buffer) vertexBuffer).position(0);
		vertexDirty = true;
	}

	/**
	 * Pixel size of a width seen from the eye, for the 45 degree horizontal field of view.
	 */
	private static float toPixels(float width, float x, float y, float z, Vec3 eye) {
		float dx = x - eye.getX();
		float dy = y - eye.getY();
		float dz = z - eye.getZ();
		float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// When frameClock is null, a 480 pixel wide screen is assumed. Example: width 1 at
		// distance 10 on 480 pixels is 480 / 8.284, about 58 pixels. Distances below 1 count as 1.
		float screen = frameClock != null ? frameClock.getWidth() : 480.0f;
		// 0.8284 is 2 * tan(22.5 degrees)
		float pixels = width * screen / (0.8284f * (distance < 1.0f ? 1.0f : distance));
		// Clamped to 1..64 pixels.
		return pixels < 1.0f ? 1.0f : (pixels > 64.0f ? 64.0f : pixels);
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
		renderer.drawPoints(drawn, pointSize);
		renderer.popMode();
		endDraw(renderer);
	}
}
