package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bonus left by a destroyed block. It floats against gravity until a ball touches it or its life
 * runs out. Types 0 and 1 raise the multiplier by 1 and 2, types 2 and 3 give 1000 and 2500
 * points. It uses no random numbers, so LevelScreen's spawn sequence stays in step with the replay
 * in startLevel.
 */
public final class Asteroid extends SceneNode {
	/**
	 * Seconds a floating asteroid lasts; spawn resets life to this.
	 */
	private static final float LIFE = 10.0f;
	/**
	 * Length of the fly-off after collect. Size and alpha follow flyTime / FLY_TIME, which runs
	 * from 1 down to 0.
	 */
	private static final float FLY_TIME = 0.5f;
	private static final int TEXTURE = Assets.glowTexture;

	// tint per type: green, cyan, gold, orange
	private static final float[] TINTS = { 0.3f, 1.0f, 0.3f, 0.3f, 0.8f, 1.0f, 1.0f, 0.85f, 0.2f, 1.0f, 0.5f, 0.1f };

	/**
	 * Seconds left; 0 marks a free slot. It keeps counting while floating, and stays above 0
	 * during the fly-off.
	 */
	public float life = 0.0f;

	private int type;
	private int gameMode;
	/**
	 * Copied in by every update call and read by getType, so draw uses the state from the latest
	 * update.
	 */
	private boolean multiplierMaxed = false;
	private boolean collected = false;
	private float flyTime = 0.0f;
	private float scale = 1.0f;
	private Vec3 velocity = new Vec3();

	public Asteroid(GlRenderer renderer) {
		// Loaded at construction so that the first draw does not load it.
		renderer.preloadTexture(TEXTURE);

		// One quad facing +z in strip order: top-right, top-left, bottom-right, bottom-left. Each
		// vertex is position, uv and normal.
		uploadFloats(new float[] {
				0.5f, 0.5f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f,
				-0.5f, 0.5f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
				0.5f, -0.5f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
				-0.5f, -0.5f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f });

		// Blended after the blocks
		drawMode = 5;
		// Hidden until spawn; life already starts at 0, which marks the slot as free.
		visible = false;
	}

	public void spawn(Vector2 position, int type, int gameMode) {
		this.type = type;
		this.gameMode = gameMode;
		life = LIFE;
		collected = false;
		flyTime = 0.0f;
		velocity.set(0.0f, 0.0f, 0.0f);

		// In front of the block faces, which sit at z 3
		setTranslation(position.getX(), position.getY(), 3.0f);
		setRotation(0.0f, 0.0f, 0.0f);
		setAlpha(1.0f);
		setVisible(true);
	}

	/**
	 * In mode 2 the multiplier types turn into the score types once the multiplier is maxed.
	 */
	public int getType() {
		if (gameMode == 2 && multiplierMaxed && type < 2) {
			return type + 2;
		}

		return type;
	}

	/**
	 * Moves the asteroid for dt seconds. It returns false only while it floats and can be
	 * collected, and true for a free slot, during the fly-off and once it expires. drift is the
	 * float velocity, capped at 5 / scale; distances and sizes shrink with the screen scale.
	 */
	public boolean update(Vec3 deviceGravity, Vec3 dir, Vec3 drift, float dt, float scale,
			boolean multiplierMaxed) {
		this.multiplierMaxed = multiplierMaxed;
		this.scale = scale;

		// A free slot is left untouched and reports itself as finished.
		if (life == 0.0f) {
			return true;
		}

		if (collected) {
			flyTime -= dt;
			// Speeds up, grows and fades over the fly-off, then frees the slot.
			velocity.scale(1.0f + 4.0f * dt);
			// The fly-off also moves along z, while floating movement stays in the xy plane.
			translation.translate(velocity.getX() * dt, velocity.getY() * dt, velocity.getZ() * dt);
			float t = flyTime / FLY_TIME;
			// Size grows from 3 / scale to 6 / scale over the fly-off. For example, with scale 1
			// and halfway through, it is 4.5.
			setSize((3.0f + 3.0f * (1.0f - t)) / scale);
			setAlpha(t);
			// flyTime can drop below 0 in a single step. life then becomes 0 so that spawn can
			// reuse the slot.
			if (flyTime <= 0.0f) {
				life = 0.0f;
				setVisible(false);
			}
			return true;
		}

		life -= dt;
		if (life <= 0.0f) {
			life = 0.0f;
			setVisible(false);
			return true;
		}

		float dx = drift.getX();
		float dy = drift.getY();
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Example: with scale 2 the drift is capped at 2.5. A drift of (3, 4) has length 5 and
		// becomes (1.5, 2).
		float limit = 5.0f / scale;
		if (length > limit) {
			dx *= limit / length;
			dy *= limit / length;
		}

		// The pull from attract dies away in about half a second
		velocity.scale(1.0f / (1.0f + 2.0f * dt));
		// Drift is applied fresh on each call and is not stored; only the attract velocity carries
		// over. At dt 0.5 the damping above halves it.
		translation.translate((dx + velocity.getX()) * dt, (dy + velocity.getY()) * dt, 0.0f);

		rotateBy(90.0f * dt);
		setSize(3.0f / scale);
		// Fades out over the last 2 seconds
		setAlpha(life < 2.0f ? life / 2.0f : 1.0f);
		return false;
	}

	/**
	 * Starts the fly-off along direction, toward the camera. update returns true from now on.
	 */
	public void collect(Vec3 direction) {
		if (life == 0.0f || collected) {
			return;
		}

		collected = true;
		flyTime = FLY_TIME;
		// The xy speed uses the scale from the latest update. The z speed of 20 ignores scale, so
		// the asteroid always leaves toward the camera.
		velocity.set(direction.getX() * 20.0f / scale, direction.getY() * 20.0f / scale, 20.0f);
	}

	/**
	 * offset runs from the asteroid to the nearest ball. Within 10 / scale units the asteroid is
	 * pulled toward it, harder the closer it is.
	 */
	public void attract(Vector2 offset, float dt) {
		if (life == 0.0f || collected) {
			return;
		}

		float distance = offset.length();
		float range = 10.0f / scale;
		// Below 0.0001 the offset has no usable direction, and the division below would be by
		// almost zero.
		if (distance < 0.0001f || distance > range) {
			return;
		}

		// Dividing by distance turns offset into a unit direction. Example: scale 1, distance 5
		// and dt 0.1 give pull 60 * 0.5 * 0.1 / 5 = 0.6, which is a speed change of 3.
		float pull = 60.0f / scale * (1.0f - distance / range) * dt / distance;
		velocity.translate(offset.getX() * pull, offset.getY() * pull, 0.0f);
	}

	@Override
	public void draw(GlRenderer renderer) {
		if (!visible) {
			return;
		}

		// Uses getType rather than type, so in mode 2 with the multiplier maxed the multiplier
		// types take the score colours.
		int t = getType() * 3;
		setColor(TINTS[t], TINTS[t + 1], TINTS[t + 2]);

		prepareDraw(renderer);
		drawTextured(renderer);
		renderer.bindTexture(TEXTURE);
		renderer.pushMode(0);
		renderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, 0, 4);
		renderer.popMode();
		endDraw(renderer);
	}
}
