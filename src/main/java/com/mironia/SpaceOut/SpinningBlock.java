/*
 * Draws a width×height block, a copy 0.01 larger on each side, an arrow from the block centre
 * toward a pivot near the origin and an outline around that arrow, all from one 22-vertex buffer
 * built by buildShape. update moves the block along a quadratic curve from the target position
 * (setHiddenPosition) through the start position to the end point (setTilt). It fades the block in
 * over the first unit of progress and out over the second. Between the halves the block can rest
 * while its pivot swings, until onUpdate or restart sends it on. draw rebuilds vertices whenever
 * update marks them dirty, and renderTree picks the block under a screen point.
 */
package com.mironia.SpaceOut;

import android.util.FloatMath;

import com.mironia.Z3DLib.GeometryUtil;
import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.Native;
import com.mironia.Z3DLib.PooledRenderState;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

import javax.microedition.khronos.opengles.GL10;

public final class SpinningBlock extends com.mironia.Z3DLib.scene.SceneNode
{
	/**
	 * Tip of the arrow. Only update's swing and reset change it, and both keep it within 0.1 of
	 * the origin.
	 */
	private float pivotX = 0.0F;
	private float pivotY = 0.0F;
	/**
	 * True while the block is flying along the curve in either half.
	 */
	private boolean spinning = false;
	/**
	 * True while the block rests at the start point and swings its pivot.
	 */
	private boolean looping = false;
	/**
	 * Swing clock: one full sine period for every 1.0 of accumulated elapsed time.
	 */
	private float phase = 0.0F;
	/**
	 * Runs 0..1 for the inbound half and 1..2 for the outbound half; restart jumps it straight to
	 * 1.
	 */
	private float progress = 0.0F;
	/**
	 * Set when restart arrives mid-flight, so the inbound half carries on past progress 1 instead
	 * of stopping there.
	 */
	private boolean queued = false;
	/**
	 * When set, draw quarters the alpha.
	 */
	private boolean slow = false;
	/**
	 * 22 vertices of x, y, z: 0-3 the block, 4-7 the enlarged copy, 8-14 the arrow, and 15-21 the
	 * arrow outline.
	 */
	private float[] vertices;
	/**
	 * Screen coordinates from renderTree: slots 0-1 hold the projected centre and slots 4-5 the
	 * projected corner.
	 */
	private float[] corners = new float[8];
	/**
	 * Fixed at construction. updateAim makes the curve pass through this point at its midpoint.
	 */
	private float startX;
	private float startY;
	/**
	 * End of the outbound half, set through setTilt.
	 */
	private float curX;
	private float curY;
	/**
	 * Start of the inbound half, and the position reset returns the block to.
	 */
	private float targetX;
	private float targetY;
	/**
	 * Current block position, rewritten on every spinning update.
	 */
	private float centerX;
	private float centerY;
	private float width;
	private float height;
	/**
	 * Bezier control point computed by updateAim.
	 */
	private float aimX;
	private float aimY;
	/**
	 * Set by update so that the next draw rebuilds and re-uploads the vertices.
	 */
	private boolean dirty = false;
	
	public SpinningBlock(float x, float y, float width, float height)
	{
		this.startX = x;
		this.curX = x;
		this.targetX = x;
		this.centerX = x;
		this.startY = y;
		this.curY = y;
		this.targetY = y;
		this.centerY = y;
		this.width = width;
		this.height = height;
		// The block stays hidden until the inbound half of update sets visible.
		this.visible = false;
		this.drawMode = 1;
		this.useArrayStorage = true;
		this.vertices = new float[66];
        short[] indices = new short[34];
        // uploadFloats copies the vertex array below, so buildShape must fill it first.
        buildShape();
        // Indices 0-3 and 4-7 are strips for the two quads. Indices 8-20 and 21-33 are 13-entry
        // strips for the arrow and its outline, where doubled entries such as 13,13 and 9,9 make
        // zero-area triangles that join the pieces into one strip.
        indices[0] = 1;
        indices[1] = 2;
        indices[2] = 0;
        indices[3] = 3;
        indices[4] = 5;
        indices[5] = 6;
        indices[6] = 4;
        indices[7] = 7;
        indices[8] = 11;
        indices[9] = 10;
        indices[10] = 12;
        indices[11] = 13;
        indices[12] = 13;
        indices[13] = 10;
        indices[14] = 8;
        indices[15] = 9;
        indices[16] = 9;
        indices[17] = 13;
        indices[18] = 13;
        indices[19] = 8;
        indices[20] = 14;
        indices[21] = 18;
        indices[22] = 17;
        indices[23] = 19;
        indices[24] = 20;
        indices[25] = 20;
        indices[26] = 17;
        indices[27] = 15;
        indices[28] = 16;
        indices[29] = 16;
        indices[30] = 20;
        indices[31] = 20;
        indices[32] = 15;
        indices[33] = 21;
        uploadFloats(this.vertices);
        uploadIndexArray(indices);
        // renderTree reports this layer to the hit state when the block is the nearest hit.
        this.layer = 1100;
	}
	
	private void setVertex(int index, float x, float y, float z)
	{
		this.vertices[3 * index + 0] = x;
		this.vertices[3 * index + 1] = y;
		this.vertices[3 * index + 2] = z;
	}
	
	private void updateAim()
	{
		// Chosen so the quadratic curve passes through start at its midpoint: B(0.5) = 0.25·target
		// + 0.5·aim + 0.25·cur = start. With start (0,0), target (10,0) and cur (0,10), aim is
		// (-5,-5), and B(0.5) = (2.5 - 2.5, -2.5 + 2.5) = (0,0).
		this.aimX = (2.0F * this.startX - 0.5F * (this.targetX + this.curX));
		this.aimY = (2.0F * this.startY - 0.5F * (this.targetY + this.curY));
	}
	
	private void buildShape()
	{
		float halfWidth = 0.5F * this.width;
		float halfHeight = 0.5F * this.height;
		// Vertices 0-3 are the block at z 1, and 4-7 repeat it 0.01 wider on every side at z 0.6.
		setVertex(0, this.centerX - halfWidth, this.centerY - halfHeight, 1.0F);
		setVertex(1, halfWidth + this.centerX, this.centerY - halfHeight, 1.0F);
		setVertex(2, halfWidth + this.centerX, halfHeight + this.centerY, 1.0F);
		setVertex(3, this.centerX - halfWidth, halfHeight + this.centerY, 1.0F);
		setVertex(4, this.centerX - halfWidth - 0.01F, this.centerY - halfHeight - 0.01F, 0.6F);
		setVertex(5, halfWidth + this.centerX + 0.01F, this.centerY - halfHeight - 0.01F, 0.6F);
		setVertex(6, halfWidth + this.centerX + 0.01F, halfHeight + this.centerY + 0.01F, 0.6F);
		setVertex(7, this.centerX - halfWidth - 0.01F, halfHeight + this.centerY + 0.01F, 0.6F);
		// temp1 is the unit direction from the centre to the pivot, and temp2 is its perpendicular
		// (y, -x). Every arrow point is an offset along these two.
		Vector2 temp1 = Vector2.of(this.pivotX - this.centerX, this.pivotY - this.centerY).normalize();
		Vector2 temp2 = Vector2.of(temp1.getY(), -1.0F * temp1.getX());
		Vector2 accum = Vector2.obtain();
		Vector2 temp4 = Vector2.obtain();
		// Vertex 8 is the tip at the pivot. Vertices 9, 10, 13 and 14 lie 0.15 back from the tip
		// at +0.1, +0.05, -0.05 and -0.1 sideways. Vertices 11 and 12 sit at the centre ±0.1
		// sideways.
		setVertex(8, this.pivotX, this.pivotY, 0.8F);
		accum.setScaledFrom(temp1, -0.15F);
		temp4.setScaledFrom(temp2, 0.1F);
		accum.add(this.pivotX, this.pivotY);
		accum.addVector(temp4);
		setVertex(9, accum.getX(), accum.getY(), 0.8F);
		accum.setScaledFrom(temp1, -0.15F);
		temp4.setScaledFrom(temp2, 0.05F);
		accum.add(this.pivotX, this.pivotY);
		accum.addVector(temp4);
		setVertex(10, accum.getX(), accum.getY(), 0.8F);
		accum.setScaledFrom(temp2, 0.1F);
		accum.add(this.centerX, this.centerY);
		setVertex(11, accum.getX(), accum.getY(), 0.8F);
		accum.setScaledFrom(temp2, -0.1F);
		accum.add(this.centerX, this.centerY);
		setVertex(12, accum.getX(), accum.getY(), 0.8F);
		accum.setScaledFrom(temp1, -0.15F);
		temp4.setScaledFrom(temp2, -0.05F);
		accum.add(this.pivotX, this.pivotY);
		accum.addVector(temp4);
		setVertex(13, accum.getX(), accum.getY(), 0.8F);
		accum.setScaledFrom(temp1, -0.15F);
		temp4.setScaledFrom(temp2, -0.1F);
		accum.add(this.pivotX, this.pivotY);
		accum.addVector(temp4);
		setVertex(14, accum.getX(), accum.getY(), 0.8F);
		Vector2 corner1 = Vector2.obtain();
		Vector2 corner2 = Vector2.obtain();
		int vertIndex = 15;
		// Outline of the arrow (vertices 8..14): shift each pair of adjacent edges outward and intersect them.
		for (int i = 0; i < 7; i++)
		{
			// Neighbours wrap within 8..14: i = 0 takes 14 as its previous vertex, and i = 6 takes
			// 8 as its next.
			int prevIndex = i + 8 - 1;
			if (i == 0)
				prevIndex += 7;
			int centerIndex = i + 8;
			int nextIndex = (1 + i) % 7 + 8;
			corner1.set(this.vertices[3 * prevIndex], this.vertices[3 * prevIndex + 1]);
			corner2.set(this.vertices[3 * centerIndex], this.vertices[3 * centerIndex + 1]);
			// accum keeps the unshifted centre vertex as the start of the second edge, because
			// corner2 is moved in the next steps.
			accum.copyFrom(corner2);
			temp4.set(this.vertices[3 * nextIndex], this.vertices[3 * nextIndex + 1]);
			temp1.setDifferenceOf(corner2, corner1).normalize();
			// (-y, x)·0.01 is the left normal of the edge, so both edges move 0.01 to the same
			// side before they are intersected.
			temp2.set(-1.0F * temp1.getY(), temp1.getX()).scale(0.01F);
			corner1.addVector(temp2);
			corner2.addVector(temp2);
			temp1.setDifferenceOf(temp4, accum).normalize();
			temp2.set(-1.0F * temp1.getY(), temp1.getX()).scale(0.01F);
			accum.addVector(temp2);
			temp4.addVector(temp2);
			// t is the parameter along corner1→corner2 where the two shifted lines cross. The
			// outline point is rebuilt as corner1 + t·(corner2 - corner1).
			float t = GeometryUtil.lineIntersectT(corner1, corner2, accum, temp4);
			accum.setDifferenceOf(corner2, corner1).scale(t).addVector(corner1);
			setVertex(vertIndex, accum.getX(), accum.getY(), 0.4F);
			vertIndex += 1;
		}
		// All six vectors used above, temp1 and temp2 included, are released here.
		corner1.release();
		corner2.release();
		accum.release();
		temp4.release();
		temp2.release();
		temp1.release();
	}
	
	public final void init()
	{
		// Begins the inbound half at progress 0; looping and queued keep their current values.
		this.spinning = true;
		this.progress = 0.0F;
		this.phase = 0.0F;
	}
	
	public final void setTilt(float targetX)
	{
		// Sets the end of the curve to (0, targetX) and recomputes the control point.
		this.curX = 0.0F;
		this.curY = targetX;
		updateAim();
	}
	
	public final void setHiddenPosition(float x, float y)
	{
		this.targetX = x;
		this.targetY = y;
		updateAim();
	}
	
	@Override
	public final void draw(GlRenderer renderer)
	{
		if (this.visible)
		{
			// The quartered alpha is in place only while prepareDraw runs, and the stored colour
			// is restored right after.
			float savedAlpha = this.color[3];
			if (this.slow)
			{
				float alphaMultiplier = 0.25F * savedAlpha;
				this.color[3] = alphaMultiplier;
			}
			prepareDraw(renderer);
			this.color[3] = savedAlpha;
			if (this.dirty)
			{
				// The geometry depends on the pivot and the centre, which update changes every
				// frame, so the vertices are rebuilt and copied into the vertex buffer before
				// drawing.
				buildShape();
				Native.putFloatBuffer(this.vertexBuffer, this.vertices, this.vertices.length);
				this.vertexDirty = true;
			}
			renderer.pushMode(7);
			drawPositions(renderer);
			// The first colour scale covers the block quad (indices 0-3) and the arrow (8-20). The
			// second covers the enlarged quad (4-7) and the arrow outline (21-33).
			renderer.pushColorScale(0.0F, 0.0F, 0.0F, 0.5F);
			drawElements(renderer, GL10.GL_TRIANGLE_STRIP, 4, 0);
			drawElements(renderer, GL10.GL_TRIANGLE_STRIP, 13, 8);
			renderer.popColorScale();
			renderer.pushColorScale(1.0F, 1.0F, 1.0F, 0.5F);
			drawElements(renderer, GL10.GL_TRIANGLE_STRIP, 4, 4);
			drawElements(renderer, GL10.GL_TRIANGLE_STRIP, 13, 21);
			renderer.popColorScale();
			renderer.popMode();
			Matrix4 currentMatrix = renderer.getCurrentMatrix();
			// Children are drawn relative to the block centre, at z 2.
			currentMatrix.translateBy(this.centerX, this.centerY, 2.0F);
			renderer.pushOffset(2);
			drawChildren(renderer);
			renderer.popOffset();
			endDraw(renderer);
		}
	}
	
	@Override
	public final void renderTree(RenderContext argContext, PooledRenderState argState, Matrix4 argModelViewMatrix, int[] argViewport)
	{
		if (this.visible)
		{
			GlRenderer renderer = argContext.getRenderer();
			prepareDraw(renderer);
			Matrix4 currentMatrix = renderer.getCurrentMatrix();
			// Projects the centre and one corner (centre plus half the size) at z -50 into
			// corners[0..1] and corners[4..5]. The test continues only when both calls return 1.
			Vec3 temp1 = Vec3.obtain(this.centerX, this.centerY, -50.0F);
			Vec3 temp2 = Vec3.obtain(this.centerX + 0.5F * this.width, this.centerY + 0.5F * this.height, -50.0F);
			Vec3 temp3 = Vec3.obtain();
			if ((GeometryUtil.projectToScreen(temp1, currentMatrix, argModelViewMatrix, argViewport, this.corners, 0) == 1) && (GeometryUtil.projectToScreen(temp2, currentMatrix, argModelViewMatrix, argViewport, this.corners, 4) == 1))
			{
				// Despite their names, these locals hold the projected half extents (corner minus
				// centre), so temp1 and temp2 become the screen box around the projected centre.
				float centerX = 1.0F * (this.corners[4] - this.corners[0]);
				float centerY = 1.0F * (this.corners[5] - this.corners[1]);
				temp1.set(this.corners[0] - centerX, this.corners[1] - centerY, 0.0F);
				temp2.set(this.corners[0] + centerX, this.corners[1] + centerY, 0.0F);
				temp3.set(argState.getX(), argState.getY(), 0.0F);
				// A zero distance means the point lies inside the box. The state keeps the
				// candidate nearest its projected centre, and progress 0 means no candidate has
				// been found yet.
				if (temp3.distanceToBox(temp1, temp2) == 0.0F)
				{
					float dx = argState.getX() - this.corners[0];
					float dy = argState.getY() - this.corners[1];
					float distance = FloatMath.sqrt(dx * dx + dy * dy);
					if ((argState.getProgress() == 0.0F) || (distance < argState.getProgress()))
					{
						argState.setFrame(this.layer);
						argState.setProgress(distance);
						argState.setOwner(this);
					}
				}
			}
			temp1.release();
			temp2.release();
			temp3.release();
			endDraw(renderer);
			// Children are tested after this node whether or not it was hit.
			super.renderTree(argContext, argState, argModelViewMatrix, argViewport);
		}
	}
	
	public final void setSlow(boolean slow)
	{
		this.slow = slow;
	}
	
	@Override
	public final void onUpdate()
	{
		// Only a block resting in its swing reacts. restart clears looping, so further calls do
		// nothing until the block rests again.
		if (this.looping)
			restart();
	}
	
	public final void update(float elapsed)
	{
		if ((this.looping) || (this.spinning))
		{
			this.phase += elapsed;
			// Only the fractional part of phase counts, scaled to 360 degrees. Phase 1.25 gives
			// sin(90°) = 1, which puts the pivot 0.1 past the origin on the line from the block
			// centre through the origin.
			float wave = FloatMath.sin((this.phase - FloatMath.floor(this.phase)) * 0.017453292F * 360.0F);
			float swingAmount = 0.1F * wave;
			Vector2 swingDir = Vector2.of(-this.centerX, -this.centerY).normalize();
			Vector2 swingOffset = swingDir.scale(swingAmount);
			this.pivotX = swingOffset.getX();
			this.pivotY = swingOffset.getY();
			this.dirty = true;
			swingOffset.release();
		}
		if (this.spinning)
		{
			Vector2 origin = Vector2.obtain();
			Vector2 mid = Vector2.obtain();
			Vector2 dest = Vector2.obtain();
			origin.set(this.targetX, this.targetY);
			mid.set(this.aimX, this.aimY);
			dest.set(this.curX, this.curY);
			float blend;
			// Inbound half: the block becomes visible and fades in over progress 0..1, and it
			// stops at the start point unless restart queued the outbound half.
			if (this.progress < 1.0F)
			{
				this.visible = true;
				this.progress += elapsed;
				if (this.progress > 1.0F)
				{
					this.progress = 1.0F;
					// A queued restart keeps spinning set, so the next update goes straight into
					// the outbound half. Otherwise the block rests and starts swinging from phase
					// 0.
					if (this.queued)
						this.queued = false;
					else
					{
						this.spinning = false;
						this.looping = true;
						this.phase = 0.0F;
					}
				}
				float progress = GeometryUtil.lerpClamped(1.0F, 0.0F, 0.0F, 1.0F, this.progress);
				// For p in 0..1, this half keeps blend within 0..0.5 and the other branch within
				// 0.5..1. The halves meet at blend 0.5, the curve point that updateAim placed on
				// start.
				blend = 1.0F - progress * progress;
				setAlpha(1.0F * blend);
				blend *= 0.5F;
			}
			else
			{
				// Outbound half: progress 1..2 fades the block out along the rest of the curve and
				// hides it at 2.
				this.progress += elapsed;
				if (this.progress > 2.0F)
				{
					this.progress = 2.0F;
					this.spinning = false;
					this.visible = false;
				}
				float progress = GeometryUtil.lerpClamped(0.0F, 1.0F, 1.0F, 2.0F, this.progress);
				blend = progress * progress;
				setAlpha(1.0F - blend);
				blend = 0.5F + 0.5F * blend;
			}
			// Quadratic Bezier from the target position through the aim point to the current position.
			origin.scale((1.0F - blend) * (1.0F - blend)).addVector(mid.scale(2.0F * blend * (1.0F - blend))).addVector(dest.scale(blend * blend));
			this.centerX = origin.getX();
			this.centerY = origin.getY();
			origin.release();
			mid.release();
			dest.release();
			this.dirty = true;
		}
	}
	
	public final void restart()
	{
		// Mid-flight, only the flag is set and the inbound half runs on into the outbound half.
		// Otherwise the flight starts directly at progress 1, with no fade-in.
		if (this.spinning)
			this.queued = true;
		else
		{
			this.spinning = true;
			this.progress = 1.0F;
			this.looping = false;
		}
	}
	
	public final void reset()
	{
		// Puts the block back at its target position, hidden and idle, with the pivot at the
		// origin. The vertices change only once update sets dirty again.
		this.spinning = false;
		this.visible = false;
		this.looping = false;
		this.queued = false;
		this.progress = 0.0F;
		this.centerX = this.targetX;
		this.centerY = this.targetY;
		this.pivotY = 0.0F;
		this.pivotX = 0.0F;
	}
}
