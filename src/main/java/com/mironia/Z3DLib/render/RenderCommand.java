package com.mironia.Z3DLib.render;

import com.mironia.Z3DLib.Matrix4;

/**
 * One recorded draw call: the render state, transform, colour and draw parameters that
 * GL11Renderer.endFrame replays after sorting.
 */
final class RenderCommand {
	int mode;
	int layer;
	int depth;
	int order;
	int state;
	int texture0;
	int texture1;
	int vertexBuffer;
	int stride;
	int vertexOffset;
	int normalOffset;
	int texCoordOffset0;
	int texCoordOffset1;
	int colorOffset;
	int pointSizeOffset;
	int indexBuffer;
	// 2 draws arrays (first, count); 1 draws elements (count, byte offset).
	int drawType;
	int primitive;
	int firstOrCount;
	/**
	 * With drawType 1 this is a byte offset into the index buffer, not an index.
	 */
	int countOrOffset;
	float red;
	float green;
	float blue;
	float alpha;
	float pointSize;
	// Owned, not pooled: commands live as long as their renderer.
	final Matrix4 matrix = new Matrix4();

	RenderCommand(GL11Renderer renderer) {
	}
}
