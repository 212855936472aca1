/*
 * Meteor is a scene node with a faceted mesh built in code and a child particle emitter. The
 * constructor writes triangles into a float array, uploads it and drops the array. Each frame,
 * update spins the node, runs the shield and fade timers, emits particles while flashTimer runs,
 * and resets nearestDist to 1000. checkCollision, given a ball position, uses nearestDist to raise
 * charge and reacts once to contact with sounds, the HUD and the gem. A static disabled flag,
 * shared by every instance, turns off scoring, collisions and drawing.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.GeometryUtil;
import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

import javax.microedition.khronos.opengles.GL10;

public final class Meteor extends SceneNode {
	/**
	 * Used by update when no eye is given.
	 */
	private static final Vec3 defaultEye = new Vec3(0, 0, 200);
	private static boolean disabled = false;
	private int size;
	private float nearestDist;
	private int emittedCount = 0;
	private float emitAccum = 0;
	private float flashTimer = 0;
	private boolean hit = false;
	private float shieldTimer = 0;
	private float charge = 0;
	private boolean ready = false;
	private float[] vertices;
	private int vertexIndex;
	private int vertexCount;
	private ParticleManager particles;

	public Meteor(float x, float y) {
		super();
		setSize(100);
		useArrayStorage = true;
		hit = false;

		// 11 segments of 4 triangles, 3 vertices of 8 floats each
		vertices = new float[3 * (11 * 4 * 8)];
		vertexIndex = 0;

		float a0, a1, b0, b1;
		float cosA0, cosA1, cosB0, cosB1;
		float sinA0, sinA1, sinB0, sinB1;
		for (int i = 0; i < 11; i++) {
			a0 = i * 36 * 0.017453292f;
			a1 = (i + 1) * 36 * 0.017453292f;
			sinA0 = (float) Math.sin(a0);
			cosA0 = (float) Math.cos(a0);
			sinB0 = (float) Math.sin(a1);
			cosB0 = (float) Math.cos(a1);

			// upper ring is turned by half a segment
			a0 = a0 + 0.31415927f;
			a1 = a1 + 0.31415927f;
			sinA1 = (float) Math.sin(a0);
			cosA1 = (float) Math.cos(a0);
			sinB1 = (float) Math.sin(a1);
			cosB1 = (float) Math.cos(a1);

			// Each segment stacks four triangles: a fan from the bottom tip (y -0.5) to a ring of
			// radius 0.6 at y 0.1, two triangles bridging to the turned ring of radius 0.5 at y
			// 0.35, and a fan up to the top tip at y 0.5.
			addTriangle(0, -0.5f, 0, sinB0 * 0.6f, 0.1f, cosB0 * 0.6f, sinA0 * 0.6f, 0.1f, cosA0 * 0.6f);
			addTriangle(sinA0 * 0.6f, 0.1f, cosA0 * 0.6f, sinB0 * 0.6f, 0.1f, cosB0 * 0.6f, sinA1 * 0.5f, 0.35f,
					cosA1 * 0.5f);
			addTriangle(sinB0 * 0.6f, 0.1f, cosB0 * 0.6f, sinB1 * 0.5f, 0.35f, cosB1 * 0.5f, sinA1 * 0.5f, 0.35f,
					cosA1 * 0.5f);
			addTriangle(sinA1 * 0.5f, 0.35f, cosA1 * 0.5f, sinB1 * 0.5f, 0.35f, cosB1 * 0.5f, 0, 0.5f, 0);
		}

		// Each vertex is 8 floats, so 1056 floats give the 132 vertices that draw passes to
		// drawPrimitive.
		vertexCount = vertexIndex / 8;
		uploadFloats(vertices);
		// The array is gone after upload, so addTriangle must not be called after this point.
		vertices = null;

		// Java resolves the literal 100 earlier to setSize(int), which stores size and sets the
		// grey tint. 3.5f instead goes to the inherited float overload.
		setSize(3.5f);
		setDrawMode(12);

		particles = new ParticleManager(Assets.particleTexture, 250, 2.5f);
		particles.init();
		particles.setMode(9);
		setTranslation(x, y, 2);
		particles.setOrigin(x, y);
		addChild(particles);

		ready = true;
	}

	// writes position, texture coordinates and the face normal for each vertex
	private void addTriangle(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz) {
		// The face normal is the normalized cross product (b - a) × (c - a), so the winding order
		// of a, b and c sets which way it faces. The three pooled vectors are released at the end.
		// The texture slots are written as 0.
		Vec3 vba = Vec3.obtain(bx - ax, by - ay, bz - az);
		Vec3 vca = Vec3.obtain(cx - ax, cy - ay, cz - az);
		Vec3 vn = Vec3.obtain();
		vn.setCross(vba, vca).normalize();

		vertices[vertexIndex++] = ax;
		vertices[vertexIndex++] = ay;
		vertices[vertexIndex++] = az;
		vertices[vertexIndex++] = 0;
		vertices[vertexIndex++] = 0;
		vertices[vertexIndex++] = vn.getX();
		vertices[vertexIndex++] = vn.getY();
		vertices[vertexIndex++] = vn.getZ();

		vertices[vertexIndex++] = bx;
		vertices[vertexIndex++] = by;
		vertices[vertexIndex++] = bz;
		vertices[vertexIndex++] = 0;
		vertices[vertexIndex++] = 0;
		vertices[vertexIndex++] = vn.getX();
		vertices[vertexIndex++] = vn.getY();
		vertices[vertexIndex++] = vn.getZ();

		vertices[vertexIndex++] = cx;
		vertices[vertexIndex++] = cy;
		vertices[vertexIndex++] = cz;
		vertices[vertexIndex++] = 0;
		vertices[vertexIndex++] = 0;
		vertices[vertexIndex++] = vn.getX();
		vertices[vertexIndex++] = vn.getY();
		vertices[vertexIndex++] = vn.getZ();

		vn.release();
		vba.release();
		vca.release();
	}

	protected static void setDisabled(boolean d) {
		disabled = d;
	}

	/**
	 * Returns 100000, 250000 or 1000000 for sizes 20, 50 and 100. Any other size, or a disabled
	 * meteor, gives 0.
	 */
	public final int init() {
		int pts = 0;
		if (!disabled) {
			if (size == 20)
				pts = 100000;
			else if (size == 50)
				pts = 250000;
			else if (size == 100)
				pts = 1000000;
		}

		return pts;
	}

	public final void setFlashTimer(float t) {
		flashTimer = t;
	}

	public final void checkCollision(Vector2 pos, HudScreen hud, LevelScreen lev) {
		if (!disabled) {
			Vector2 tPos = Vector2.obtain();
			float dist = tPos.setSum(pos, translation).length();
			tPos.release();

			// Only a distance nearer than any seen since the last update counts. The ramp is 1
			// inside 5, falls linearly to 0 at 15 (10 gives 0.5), and only ever raises charge.
			if (dist < nearestDist && !hit && !disabled) {
				nearestDist = dist;

				float v = 1;
				if (dist < 5)
					v = 1;
				else if (dist < 15)
					v = 1 - (dist - 5) / 10;
				else
					v = 0;

				if (v > charge)
					charge = v;
			}

			// use the distance from the mesh center to the ball
			if (dist < 3.5f) {
				// The sounds, the 5-second shield, the HUD size and the gem fire only on first
				// contact, but every contact refreshes flashTimer to 3.
				if (!hit) {
					SpaceOut.soundPlayer.playSound(Assets.impactSound);
					SpaceOut.soundPlayer.playSound(Assets.shieldSound);
					hit = true;
					shieldTimer = 5;
					hud.setMeteorSize(size);
					lev.setGem(true);
				}
				flashTimer = 3;
			}
		}
	}

	public final void update(Vec3 gravity, float dt, Vec3 eye) {
		nearestDist = 1000;

		this.rotateY(60 * dt);

		// While shieldTimer falls from 5 to 2, v = (5 - t) / 3 rises from 0 to 1 and the size
		// grows from 3.5 to 33.5; at t = 3.5, v = 0.5 gives 18.5. Below 2 the size stays at 33.5,
		// alpha fades as t / 2, and the extra rotateY doubles the spin.
		if (shieldTimer > 0) {
			shieldTimer -= dt;
			if (shieldTimer < 0)
				shieldTimer = 0;

			float v = 1;
			if (shieldTimer > 2)
				v = (5 - shieldTimer) / 3;

			setSize(3.5f + 30 * v);
			setAlpha(shieldTimer < 2 ? shieldTimer / 2 : 1);

			this.rotateY(60 * dt);
		} else if (ready)
			setAlpha(1);
		else {
			charge -= dt / 5;
			if (charge < 0)
				charge = 0;

			setAlpha(charge);
		}

		if (flashTimer > 0) {
			flashTimer -= dt;
			if (flashTimer < 0)
				flashTimer = 0;

			// emission rate grows with the meteor size
			if (hit && shieldTimer <= 2) {
				emitAccum += 2 * dt;
			} else
				emitAccum += size * dt;

			// emitAccum keeps the fractional total and emittedCount the whole particles already
			// emitted, so only the difference is emitted. At size 50 and dt 0.016 the total grows
			// by 0.8 a frame, giving 0, 1, 1, 1, 1, 0 particles over six frames.
			if (emitAccum > emittedCount) {
				int emitThis = (int) emitAccum - emittedCount;
				emittedCount += emitThis;

				if (emitThis > 0) {
					particles.emit(0, 0, emitThis, 0, 20, 2.5f);
				}

			}
		}

		if (eye != null)
			particles.update(gravity, dt, eye);
		else
			particles.update(gravity, dt, defaultEye);
	}

	public final void reset() {
		emittedCount = 0;
		emitAccum = 0;
		flashTimer = 0;
		particles.reset();
		shieldTimer = 0;
		setAlpha(0);
		setSize(3.5f);
	}

	public final void setHit(boolean h) {
		hit = h;
	}

	public final float getSlowFactor() {
		// Returns 0.01 while the shield grows, then 1 - t / 2 as it fades (t = 1 gives 0.5), and 1
		// with no shield.
		return shieldTimer > 0 ? (shieldTimer > 2 ? 0.01f : 1 - shieldTimer / 2) : 1;
	}

	public final boolean isShielded() {
		return shieldTimer > 2;
	}

	public final boolean isHit() {
		return hit;
	}

	public final int getSize() {
		return size;
	}

	public final void setSize(int width) {
		size = width;
		if (size == 100)
			setTint(0.6f, 0.6f, 0.6f, 0);
		else if (size == 50)
			setTint(0.75f, 0.25f, 0.25f, 0);
		else if (size == 20)
			setTint(0.35f, 0.75f, 0.35f, 0);
	}

	public final void applyGravity() {
		particles.setGravity(0.025f);
	}

	@Override
	public final void draw(GlRenderer r) {
		if (visible && !disabled) {
			// the mesh stays hidden once hit and the shield has faded
			if (!hit || shieldTimer > 0) {
				if (color[3] > 0) {
					prepareDraw(r);

					Matrix4 m = Matrix4.obtain();
					m.setIdentity();

					float scale = 1;
					// A renderer offset above 10000 pushes the mesh 45 along z and scales it by 5.
					if (r.getOffset() > 10000) {
						m.translateBy(0, 0, 45);
						scale = 5;
					}

					m.multiplyBy(r.getCurrentMatrix());
					m.scale(scale, scale, scale);

					// The texture coordinates are rewritten from the matrix on every draw, so
					// vertexDirty is set to have the changed buffer used.
					GeometryUtil.writeEnvMapCoords(m, vertexBuffer);

					m.release();

					vertexDirty = true;

					r.pushMode(3);
					drawTextured(r);
					r.bindTexture(SpaceOut.modeColor);
					r.drawPrimitive(GL10.GL_TRIANGLES, 0, vertexCount);

					r.popMode();

					endDraw(r);
				}
			}

			particles.draw(r);
		}
	}

	@Override
	public final void setAlpha(float a) {
		// Full alpha is stored as 0.8. draw skips the mesh only when the stored alpha is 0.
		color[3] = 0.8f * a;
	}
}
