/*
 * Builds one vertex buffer holding a unit quad for every cell of a columns × rows texture grid.
 * Every quad has the same position and differs only in which cell its texture coordinates cover.
 * draw renders the quad for the current frame, which picks a cell in row-major order, and twoSided
 * adds a back face with -z normals to each quad. The constructor uploads the data once; setFrame
 * and drawFrame only choose offsets into it.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

import javax.microedition.khronos.opengles.GL10;

public class QuadGrid extends SceneNode {
	protected int frame = 0;

	protected int textureId;
	protected boolean twoSided;

	public QuadGrid(GlRenderer renderer, int textureId, int columns, int rows,
			boolean twoSided) {
		this.textureId = textureId;
		this.twoSided = twoSided;

		renderer.preloadTexture(textureId);

		// Each quad has 4 vertices of 8 floats, so 32 floats, doubled with a back face; a
		// one-sided 4 × 4 grid needs 512 floats.
		int quadTotal = columns * rows;

		// each vertex: position xyz, texture uv, normal xyz
		float[] floats = new float[(twoSided ? 2 : 1) * 32 * quadTotal];

		int index = 0;

		float cellWidth = 1.0F / columns;
		float cellHeight = 1.0F / rows;
		int quad = 0;
		int row = 0;
		int column = 0;

		// Cells are visited row by row: with 4 columns and 4 rows, quad 5 lands on row 1, column
		// 1, so u and v both run from 0.25 to 0.5 and, one-sided, its floats start at 5 × 32 =
		// 160.
		for (quad = 0; quad < quadTotal; quad++) {
			if (column >= columns) {
				column = 0;
				++row;
			}

			// Each next/index pair writes two consecutive floats. The front face lists corners
			// (0.5,0.5), (-0.5,0.5), (0.5,-0.5), (-0.5,-0.5) in strip order, with v = row on the
			// top edge and normal +z.
			int next = index + 1;
			floats[index] = 0.5F;
			index = next + 1;
			floats[next] = 0.5F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = (column + 1) * cellWidth;
			next = index + 1;
			floats[index] = row * cellHeight;
			index = next + 1;
			floats[next] = 0.0F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = 1.0F;
			next = index + 1;
			floats[index] = -0.5F;
			index = next + 1;
			floats[next] = 0.5F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = column * cellWidth;
			next = index + 1;
			floats[index] = row * cellHeight;
			index = next + 1;
			floats[next] = 0.0F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = 1.0F;
			next = index + 1;
			floats[index] = 0.5F;
			index = next + 1;
			floats[next] = -0.5F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = (column + 1) * cellWidth;
			next = index + 1;
			floats[index] = (row + 1) * cellHeight;
			index = next + 1;
			floats[next] = 0.0F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = 1.0F;
			next = index + 1;
			floats[index] = -0.5F;
			index = next + 1;
			floats[next] = -0.5F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = column * cellWidth;
			next = index + 1;
			floats[index] = (row + 1) * cellHeight;
			index = next + 1;
			floats[next] = 0.0F;
			next = index + 1;
			floats[index] = 0.0F;
			index = next + 1;
			floats[next] = 1.0F;

			// The back face reverses the winding and mirrors u (its top-left corner takes the
			// cell's right edge), so the texture reads unflipped from behind. Its first corner
			// repeats the front face's last, so the triangles joining both faces in one 8-vertex
			// strip have zero area.
			if (twoSided) {
				next = index + 1;
				floats[index] = -0.5F;
				index = next + 1;
				floats[next] = -0.5F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = (column + 1) * cellWidth;
				next = index + 1;
				floats[index] = (row + 1) * cellHeight;
				index = next + 1;
				floats[next] = 0.0F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = -1.0F;
				next = index + 1;
				floats[index] = -0.5F;
				index = next + 1;
				floats[next] = 0.5F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = (column + 1) * cellWidth;
				next = index + 1;
				floats[index] = row * cellHeight;
				index = next + 1;
				floats[next] = 0.0F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = -1.0F;
				next = index + 1;
				floats[index] = 0.5F;
				index = next + 1;
				floats[next] = -0.5F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = column * cellWidth;
				next = index + 1;
				floats[index] = (row + 1) * cellHeight;
				index = next + 1;
				floats[next] = 0.0F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = -1.0F;
				next = index + 1;
				floats[index] = 0.5F;
				index = next + 1;
				floats[next] = 0.5F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = column * cellWidth;
				next = index + 1;
				floats[index] = row * cellHeight;
				index = next + 1;
				floats[next] = 0.0F;
				next = index + 1;
				floats[index] = 0.0F;
				index = next + 1;
				floats[next] = -1.0F;
			}

			column++;
		}

		uploadFloats(floats);
	}

	@Override
	public void draw(GlRenderer renderer) {
		prepareDraw(renderer);

		drawTextured(renderer);

		// Binds the texture and pushes a render mode around the draw call, then pops the mode;
		// drawFrame does neither.
		renderer.bindTexture(textureId);
		renderer.pushMode(0);
		// A quad takes 4 vertices, or 8 with a back face; frame selects which grid cell is
		// drawn.
		int stride = twoSided ? 8 : 4;
		renderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, frame * stride, stride);

		renderer.popMode();

		endDraw(renderer);
	}

	/**
	 * Issues only the draw call for the given cell, so the caller must already have bound the
	 * texture and mode, as draw does.
	 */
	public final void drawFrame(GlRenderer renderer, int frame) {
		int stride = twoSided ? 8 : 4;

		renderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, frame * stride, stride);
	}

	/**
	 * The value is kept for the next draw and must be below columns × rows so that the offset
	 * stays inside the uploaded vertices.
	 */
	public final void setFrame(int frame) {
		this.frame = frame;
	}
}
