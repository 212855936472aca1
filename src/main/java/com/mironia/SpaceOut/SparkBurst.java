package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Pool of up to MAX_SPARKS short-lived sparks drawn as animated quads from a 4x4 frame grid, each
 * spawn also emitting a particle burst.
 */
public final class SparkBurst extends QuadGrid {
	private ParticleManager particles;

	private static final int MAX_SPARKS = 32;

	private static final float SPARK_LIFE = 0.5f;

	private float[] xs = new float[MAX_SPARKS];
	private float[] ys = new float[MAX_SPARKS];
	private float[] scales = new float[MAX_SPARKS];
	private float[] lives = new float[MAX_SPARKS];

	private int activeCount = 0;

	public SparkBurst(GlRenderer renderer) {
		super(renderer, BlockIds.spark, 4, 4, false);
		setAlpha(0.8f);
		renderer.preloadTexture(BlockIds.particle);

		particles = new ParticleManager(BlockIds.particle, 1000, 1.0f);
		addChild(particles);

		drawMode = 2;

		init();
	}

	public void init() {
		for (int i = 0; i < MAX_SPARKS; i++) {
			lives[i] = 0.0f;
		}

		activeCount = 0;

		particles.reset();
	}

	public void setTimeScale(float timeScale) {
		particles.setTimeScale(timeScale);
	}

	/**
	 * Takes the first slot whose life is exactly zero; when all MAX_SPARKS slots are busy the spark
	 * is dropped and no particles are emitted.
	 */
	public void spawn(float x, float y, float scale, int particleCount) {
		for (int i = 0; i < MAX_SPARKS; i++) {
			if (lives[i] == 0) {
				xs[i] = x;
				ys[i] = y;
				scales[i] = scale;
				lives[i] = SPARK_LIFE;
				activeCount++;

				particles.emit(x, y, particleCount, 15.0f, 35.0f, 5.0f);
				break;
			}
		}
	}

	@Override
	public void draw(GlRenderer renderer) {
		prepareDraw(renderer);

		if (activeCount > 0) {
			drawTextured(renderer);

			renderer.bindTexture(textureId);
			renderer.pushMode(0);
			for (int i = 0; i < MAX_SPARKS; i++) {
				if (lives[i] != 0) {
					renderer.pushMatrix();
					renderer
							.getCurrentMatrix()
							.translateBy(xs[i], ys[i], 0)
							.scale(scales[i], scales[i], scales[i]);

					// pick one of the 16 animation frames by the spark's age
					int frame = (int) ((SPARK_LIFE - lives[i]) / SPARK_LIFE * 16.0f);

					// Each frame is one 4-vertex strip, so frame 8 starts at vertex 32.
					renderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, frame * 4, 4);
					renderer.popMatrix();
				}
			}
			renderer.popMode();
		}

		endDraw(renderer);

		particles.draw(renderer);
	}

	public void update(Vec3 gravity, float dt, Vec3 eye) {
		for (int i = 0; i < MAX_SPARKS; i++) {
			if (lives[i] > 0.0f) {
				lives[i] -= dt;

				// Clamping to exactly zero frees the slot, since spawn and draw test for zero.
				if (lives[i] <= 0.0f) {
					lives[i] = 0.0f;
					activeCount--;
				}
			}
		}

		particles.update(gravity, dt, eye);
	}
}
