/*
 * Declares static native routines that work on float matrix arrays and NIO buffers. putFloatBuffer
 * copies size floats into the buffer at its current position and then advances the position: from
 * position 8 with size 32, it ends at 40.
 */
package com.mironia.Z3DLib;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class Native {
	public static native void jniEnvMapTexCoord(Buffer verts, int vi, int count,
			float[] mat, float eyeX, float eyeY, float eyeZ, float scale);

	public static native void jniFlipPixels(Buffer pixels, int width,
			int height);

	public static native int jniMat4Invert(float[] mat, int mi);

	public static native void jniMat4Rotate(float[] mat, int mi,
			float degrees, float x, float y, float z);

	public static native void jniMat4Scale(float[] mat, int mi, float x,
			float y, float z);

	public static native void jniMat4Translate(float[] mat, int mi,
			float x, float y, float z);

	public static native void jniPointSizePointerOES(int stride, int offset);

	public static void putFloatBuffer(FloatBuffer buffer, float[] array,
			int size) {
		int start = buffer.position();
		jniPutFloatBuffer(buffer, start, array, 0, size);
		buffer.position(start + size);
	}

	public static native void jniPutFloatBuffer(Buffer buffer, int start,
			float[] array, int astart, int size);
}
