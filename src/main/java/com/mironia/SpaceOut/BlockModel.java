package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Mesh of one block, 4 by 1.32 units centred on its origin, with its front face at z = 1. It is
 * stored once per strength, so a strength picks a range of vertices and indices. BlockGroup copies
 * it into its static buffer with writeBlock, or draws it one block at a time with drawBlock.
 */
public final class BlockModel extends com.mironia.Z3DLib.scene.SceneNode
{
	// Front, four bevels, four sides and the back
	private static final int QUADS = 10;
	
	// Floats per vertex: xyz, uv0, uv1, normal, the layout of drawTexturedNormal
	private static final int FLOATS = 10;
	
	/** Vertices of one block. 300 blocks of 40 stay well inside short indices. */
	public final int vertexCount = QUADS * 4;
	
	/**
	 * Two triangles per quad, 60 indices per block.
	 */
	private int indexCount = QUADS * 6;
	private int variants;
	private float[] vertices;
	private short[] indices;
	private int written = 0;
	private int indexed = 0;
	
	/**
	 * The static variant is the look of indestructible blocks: a single variant with a wider
	 * bevel, drawn with the edge texture.
	 */
	public BlockModel(SpaceOut activity, boolean staticVariant)
	{
		variants = staticVariant ? 1 : 4;
		// Example: 4 variants of 40 vertices at 10 floats each is 1600 floats, with 240 indices.
		vertices = new float[variants * vertexCount * FLOATS];
		indices = new short[variants * indexCount];
		
		for (int i = 0; i < variants; i++)
		{
			// The static model bevels 0.25 units in from each edge, and the others bevel 0.12.
			// Every variant has the same depth of 0.5.
			buildBlock(i, staticVariant ? 0.25f : 0.12f, 0.5f);
		}
		
		uploadFloats(vertices);
		uploadIndexArray(indices);
	}
	
	/**
	 * Corners 0-3 are the front face, 4-7 the outer rim where the bevel ends and 8-11 the back.
	 * Each ring runs counter-clockwise seen from the front, starting at the bottom left.
	 */
	private void buildBlock(int variant, float bevel, float depth)
	{
		float[] p = new float[36];
		// The front ring is inset by the bevel at z 1, the rim is full size and bevel lower, and
		// the back is depth lower. Example: a bevel of 0.25 gives a front face of 3.5 by 0.82.
		corners(p, 0, 2.0f - bevel, 0.66f - bevel, 1.0f);
		corners(p, 4, 2.0f, 0.66f, 1.0f - bevel);
		corners(p, 8, 2.0f, 0.66f, 1.0f - depth);
		
		quad(p, 0, 1, 2, 3, variant);
		for (int i = 0; i < 4; i++)
		{
			// Wraps corner 3 back to 0 so the ring closes.
			int j = (i + 1) % 4;
			// Each bevel and side quad joins neighbouring corners of two rings. The order is
			// chosen so that ab × ad in quad points out of the block, which is what the front face
			// does too.
			quad(p, 4 + i, 4 + j, j, i, variant);
			quad(p, 8 + i, 8 + j, 4 + j, 4 + i, variant);
		}
		quad(p, 11, 10, 9, 8, variant);
	}
	
	private static void corners(float[] p, int first, float hx, float hy, float z)
	{
		float[] xs = { -hx, hx, hx, -hx };
		float[] ys = { -hy, -hy, hy, hy };
		for (int i = 0; i < 4; i++)
		{
			p[(first + i) * 3] = xs[i];
			p[(first + i) * 3 + 1] = ys[i];
			p[(first + i) * 3 + 2] = z;
		}
	}
	
	/**
	 * Adds corners a, b, c, d as two triangles with a flat normal. uv0 projects the block texture
	 * onto the front. uv1 projects frame 6 + variant of the 4 by 4 detail sheet, the same frames
	 * MovingBlock uses for strength (state + 5), inset a little so neighbours do not bleed in.
	 */
	private void quad(float[] p, int a, int b, int c, int d, int variant)
	{
		// The flat normal is ab × ad, so the corner order passed in decides which way the face
		// points.
		Vec3 ab = Vec3.obtain(p[b * 3] - p[a * 3], p[b * 3 + 1] - p[a * 3 + 1], p[b * 3 + 2] - p[a * 3 + 2]);
		Vec3 ad = Vec3.obtain(p[d * 3] - p[a * 3], p[d * 3 + 1] - p[a * 3 + 1], p[d * 3 + 2] - p[a * 3 + 2]);
		Vec3 n = Vec3.obtain();
		n.setCross(ab, ad).normalize();
		
		int frame = 6 + variant;
		// Example: variant 0 uses frame 6, the cell at (0.5, 0.25).
		float cellU = (frame % 4) * 0.25f;
		float cellV = (frame / 4) * 0.25f;
		int first = written;
		int[] order = { a, b, c, d };
		
		for (int i = 0; i < 4; i++)
		{
			float x = p[order[i] * 3];
			float y = p[order[i] * 3 + 1];
			// uv0 is a planar projection of x and y: x from -2 to 2 maps to u 0..1, and y from
			// 0.66 to -0.66 maps to v 0..1. Bevels and sides therefore stretch the texels at the
			// edge of the texture.
			float u = (x + 2.0f) / 4.0f;
			float v = (0.66f - y) / 1.32f;
			int o = written * FLOATS;
			vertices[o] = x;
			vertices[o + 1] = y;
			vertices[o + 2] = p[order[i] * 3 + 2];
			vertices[o + 3] = u;
			vertices[o + 4] = v;
			// The inset maps u 0..1 to 0.02..0.98 of the cell's width, and the same applies to v.
			vertices[o + 5] = cellU + (0.02f + 0.96f * u) * 0.25f;
			vertices[o + 6] = cellV + (0.02f + 0.96f * v) * 0.25f;
			vertices[o + 7] = n.getX();
			vertices[o + 8] = n.getY();
			vertices[o + 9] = n.getZ();
			written++;
		}
		
		// Indices count from the start of the whole model. writeBlock still reads only the first
		// 60, numbered 0 to 39, for any strength; this holds because every variant has the same
		// layout.
		indices[indexed++] = (short)first;
		indices[indexed++] = (short)(first + 1);
		indices[indexed++] = (short)(first + 2);
		indices[indexed++] = (short)first;
		indices[indexed++] = (short)(first + 2);
		indices[indexed++] = (short)(first + 3);
		
		n.release();
		ad.release();
		ab.release();
	}
	
	/**
	 * Clamps to 0..variants-1, so the static model always returns 0.
	 */
	private int variantFor(int strength)
	{
		if (strength < 0)
		{
			return 0;
		}
		return strength >= variants ? variants - 1 : strength;
	}
	
	/**
	 * Indices of one block, drawn as GL_TRIANGLES.
	 */
	public int getIndexCount()
	{
		return indexCount;
	}
	
	/**
	 * Copies the block of the given strength (0-3), moved by (x, y), into buffer at floatOffset,
	 * and its indices for the slot into indexOut at slot * indicesPerBlock, numbered from
	 * slot * vertexCount. The buffer position is left unchanged.
	 */
	public void writeBlock(FloatBuffer buffer, int floatOffset, int strength, float x, float y,
			short[] indexOut, int slot, int indicesPerBlock)
	{
		// Only the vertices depend on strength; the index pattern is the same for every variant.
		int from = variantFor(strength) * vertexCount * FLOATS;
		int count = vertexCount * FLOATS;
		
		for (int i = 0; i < count; i += FLOATS)
		{
			buffer.put(floatOffset + i, vertices[from + i] + x);
			buffer.put(floatOffset + i + 1, vertices[from + i + 1] + y);
			for (int k = 2; k < FLOATS; k++)
			{
				buffer.put(floatOffset + i + k, vertices[from + i + k]);
			}
		}
		
		// Example: slot 3 numbers its indices from 120. If indicesPerBlock is larger than 60, the
		// rest of the slot is left as it was.
		int base = slot * vertexCount;
		for (int i = 0; i < indexCount; i++)
		{
			indexOut[slot * indicesPerBlock + i] = (short)(base + indices[i]);
		}
	}
	
	/**
	 * Draws one block from this model's buffers. state is the cell state: 1-4 pick the strength,
	 * anything lower (0 for a block flying off, -1 for bombs and static blocks) the first one.
	 * bind binds this model's vertex buffer first; callers that already did pass false.
	 */
	public void drawBlock(GlRenderer renderer, int state, boolean bind)
	{
		if (bind)
		{
			bindBuffers(renderer);
		}
		
		// State 1 draws the first variant and state 4 the last. The static model draws its only
		// variant for every state.
		drawElements(renderer, GL10.GL_TRIANGLES, indexCount, 
				variantFor(state - 1) * indexCount);
	}
	
	/**
	 * Sets the detail sheet whose frames uv1 points at as the second texture.
	 */
	public void applyMaterial(GlRenderer renderer)
	{
		renderer.bindSecondTexture(Textures.grid);
	}
	
	public void bindBuffers(GlRenderer renderer)
	{
		drawTexturedNormal(renderer);
	}
}
