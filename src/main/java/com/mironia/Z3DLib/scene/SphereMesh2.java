/*
 * Builds a textured unit sphere as one triangle strip. Vertices sit on a longitude × latitude
 * grid, each position also serves as its normal, and texture coordinates come from the angles. The
 * no-argument constructor uses 20 longitude by 40 latitude steps. The byte overload ignores its
 * value and uses 10 by 20.
 */
package com.mironia.Z3DLib.scene;

import com.mironia.Z3DLib.render.GlRenderer;

import java.nio.Buffer;

/**
 * 
 * 功能：球体
 * 
 */
public final class SphereMesh2 extends SceneNode {
	public SphereMesh2(int texid) {
		this(texid, 20, 40);
	}

	public SphereMesh2(int texid, byte detail) {
		this(texid, 10, 20);
	}

	private SphereMesh2(int texid, int tessLong, int tessLat) {
		this.indexCount = 0;
		this.textureId = texid;
		// Example: 40 latitude steps give 4.5°, and 20 longitude steps give 18°.
		float stepAngleLat = 180.0F / tessLat;
		float stepAngleLong = 360.0F / tessLong;
		int latBandSize = tessLat + 1;
		int longBandSize = tessLong + 1;
		int currentVBOIndex = 0;
		boolean bInvert = true;

		// The extra column at 360° repeats the seam with u = 0, so the texture wraps without
		// sharing vertices.
		allocateInterleavedBuffer(latBandSize * longBandSize);
		allocateIndexBuffer(latBandSize * longBandSize * 2);

		// Strips alternate direction so the indices form one continuous
		// triangle strip.
		for (float fLong = 0.0f; fLong < 360.0f + stepAngleLong;) {
			int currentIBOIndex = 0;
			int rowStart = currentVBOIndex;
			for (float fLat = -90.0f; fLat < 90.0f + stepAngleLat; fLat += stepAngleLat) {
				float x2 = (float) (Math.cos(0.017453292519943295d * fLat) * Math
						.cos(0.017453292519943295d * fLong));
				float z2 = (float) (Math.cos(0.017453292519943295d * fLat) * Math
						.sin(0.017453292519943295d * fLong));
				float y2 = (float) -Math.sin(0.017453292519943295d * fLat);
				this.vertexBuffer.put(x2);
				this.vertexBuffer.put(y2);
				this.vertexBuffer.put(z2);
				// u = 1 - long/360 and v = (90 + lat)/180, so v runs from 0 at -90° to 1 at +90°.
				this.vertexBuffer.put(1.0F - (fLong / 360.0F));
				this.vertexBuffer.put((90.0F + fLat) / 180.0F);
				this.vertexBuffer.put(x2);
				this.vertexBuffer.put(y2);
				this.vertexBuffer.put(z2);
				if (fLong < 360.0F) {
					// Even columns climb, pairing each vertex with the same row in the next
					// column. Odd columns walk back down from the top. Example: with 3 rows and
					// rowStart 3, the odd column emits 8,5 then 7,4 then 6,3.
					if (bInvert) {
						this.indexBuffer.put((short) currentVBOIndex);
						this.indexBuffer.put((short) (currentVBOIndex + latBandSize));
					} else {
						int iCurRow = rowStart + latBandSize - currentIBOIndex - 1;
						this.indexBuffer.put((short) (iCurRow + latBandSize));
						this.indexBuffer.put((short) iCurRow);
					}
				}
				currentIBOIndex++;
				currentVBOIndex++;
			}
			fLong += stepAngleLong;
			bInvert = !bInvert;
		}

		// The buffer position after filling equals the number of indices written.
		this.indexCount = indexBuffer.position();

		((Buffer) this.vertexBuffer).position(0);
		((Buffer) this.indexBuffer).position(0);
	}

	@Override
	public final void draw(GlRenderer renderer) {
		prepareDraw(renderer);
		drawTextured(renderer);
		renderer.bindTexture(this.textureId);
		drawElements(renderer, 5, indexCount, 0);
		drawChildren(renderer);
		endDraw(renderer);
	}

	private int indexCount;
	private int textureId;
}
