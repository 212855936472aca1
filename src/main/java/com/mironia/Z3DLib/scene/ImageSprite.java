/*
 * A unit quad centred on the origin, textured by resource id and scaled to the image's pixel size.
 * Construction reads only the image bounds into scale, or uses 1×1 when no Context is given. flip
 * rewrites texture coordinates in the uploaded buffer to mirror the image.
 */
package com.mironia.Z3DLib.scene;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mironia.Z3DLib.render.GlRenderer;

import java.nio.Buffer;

/**
 * 
 * 功能：精灵图
 * 
 */
public class ImageSprite extends SceneNode {
	public ImageSprite(Context context, int resId) {
		loadImage(context, resId);
	}

	protected ImageSprite() {
		loadImage(null, 0);
	}

	private void loadImage(Context context, int resId) {
		this.resourceId = resId;

		translation.set(0.0F, 0.0F, 0.0F);

		// Zeroing scale first makes the checks below copy the image size every time.
		this.scale[0] = 0.0F;
		this.scale[1] = 0.0F;

		if (context != null) {
			// Only the image bounds are read, the bitmap itself is not decoded.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resId,
					options);
			this.imageWidth = options.outWidth;
			this.imageHeight = options.outHeight;
		} else {
			this.imageHeight = 1.0F;
			this.imageWidth = 1.0F;
		}
		if (this.scale[0] == 0.0F) {
			this.scale[0] = this.imageWidth;
		}
		if (this.scale[1] == 0.0F) {
			this.scale[1] = this.imageHeight;
		}

		// Corners in triangle-strip order: top-right, top-left, bottom-right, bottom-left.
		float[] vertices = { 0.5f, 0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f,
				-0.5f, 0.0f, -0.5f, -0.5f, 0.0f };

		float[] texCoords = { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f,
				1.0f };

		float[] normals = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,
				0.0f, 1.0f, 0.0f, 0.0f, 1.0f };

		uploadInterleaved(vertices, texCoords, normals);
	}

	@Override
	public void draw(GlRenderer renderer) {
		prepareDraw(renderer);
		drawTextured(renderer);
		renderer.bindTexture(this.resourceId);
		renderer.drawPrimitive(5, 0, 4);
		drawChildren(renderer);
		endDraw(renderer);
	}

	// Rewrites the texture coordinates of the four vertices so the image is
	// mirrored horizontally.
	public final void flip() {
		// Each vertex takes 8 floats with u,v at offsets 3 and 4. The corners go from
		// (1,0),(0,0),(1,1),(0,1) to (0,0),(1,0),(0,1),(1,1). The values are absolute, so a second
		// call leaves the image the same.
		vertexBuffer.put(3, 0.0F);
		vertexBuffer.put(4, 0.0F);
		vertexBuffer.put(11, 1.0F);
		vertexBuffer.put(12, 0.0F);
		vertexBuffer.put(19, 0.0F);
		vertexBuffer.put(20, 1.0F);
		vertexBuffer.put(27, 1.0F);
		vertexBuffer.put(28, 1.0F);
		((Buffer) vertexBuffer).position(0);
		// Marks the vertex data as changed after the position reset.
		vertexDirty = true;
	}

	protected int resourceId;
	private float imageWidth;
	private float imageHeight;
}
