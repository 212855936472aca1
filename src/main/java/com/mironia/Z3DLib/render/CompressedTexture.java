package com.mironia.Z3DLib.render;

import android.content.Context;

import com.mironia.Z3DLib.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads ATC or ETC1 compressed textures stored in a .dds container
 * from a raw resource, including their mip-maps.
 */
public final class CompressedTexture {

	private static final int GL_ATC_RGB_AMD = 0x8C92;
	private static final int GL_ATC_RGBA_EXPLICIT_ALPHA_AMD = 0x8C93;
	private static final int GL_ATC_RGBA_INTERPOLATED_ALPHA_AMD = 0x87EE;
	private static final int GL_ETC1_RGB8_OES = 0x8D64;

	private static final ByteOrder littleEndian = ByteOrder.LITTLE_ENDIAN;
	private ByteBuffer[] mipData;
	private int width;
	private int height;
	private int format;
	private boolean loaded = false;
	private int mipCount;
	private Context context;
	private int resId;
	
	/**
	 * Initialize the CompressedTexture object. Nothing is loaded or
	 * uploaded yet.
	 * 
	 * @param context the application context
	 * @param resId the R.raw file to open the texture from
	 */
	public CompressedTexture(Context context, int resId) {
		this.context = context;
		this.resId = resId;
	}

    /**
     * Packs the four characters little-endian, so the first character is the lowest byte, matching
     * how the header IntBuffer reads its ints.
     */
    private static boolean fourCcMatches(int input, String fourcc) {
        int a = fourcc.codePointAt(0);
        int b = fourcc.codePointAt(1);
        int c = fourcc.codePointAt(2);
        int d = fourcc.codePointAt(3);
        return input == (a | (b << 8) | (c << 16) | (d << 24));
    }
	
	/**
	 * Upload the previously loaded texture to an already created OpenGL
	 * texture.
	 * 
	 * @param gl the OpenGL binding interface
	 * @param texture the texture to load the image onto
	 * @param maxSize only mip levels whose width and height are both below
	 *            this size are uploaded.
	 * @param skipLargestMip If true the first (largest) mip level is
	 *            not uploaded.
	 * @return the total size of the uploaded texture. Used for memory monitoring
	 */
	public int uploadMipmaps(GL10 gl, int texture, int maxSize,
			boolean skipLargestMip) {
		int uploadSize=0;
		if(loaded)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			
			int w=width;
			int h=height;
			int skip=skipLargestMip?1:0;
			int count=0;
			for(int j=0;j<mipCount;j++)
			{
				// Skipped or oversized levels do not consume a GL level number; count is only
				// advanced on upload, so the first uploaded level becomes level 0.
				if(skip-- <= 0&&w<maxSize&&h<maxSize)
				{
					gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, count++, format, w, h,
							0, mipData[j].capacity(), mipData[j]);
					uploadSize+=mipData[j].capacity();
					int error=gl.glGetError();
					if(error!=GL10.GL_NO_ERROR)
					{
						Logger.error("GL Error: "+error);
					}
				}
				// Dimensions halve per level but never drop below 1, so a 256x64 texture ends at
				// 1x1 through 4x1, 2x1, 1x1.
				if(w>1)
				{
					w/=2;
				}
				if(h>1)
				{
					h/=2;
				}
			}
		}
		return uploadSize;
	}

	/**
	 * Load the texture from resource. This will load the compressed texture
	 * into the mipData ByteBuffers.
	 * 
	 * @return true if the texture was loaded
	 */
	public boolean load() {

		ByteBuffer header = ByteBuffer.allocate(128);
		header.order(littleEndian);
		DataInputStream stream = new DataInputStream(context.getResources().openRawResource(resId));
		try {
			stream.readFully(header.array());
		} catch (IOException e) {
			Logger.error(e);
			return false;
		}
		if (header.get(0) != 'D' || header.get(1) != 'D' ||
			header.get(2) != 'S' || header.get(3) != ' ') {
			return false;
		}
		// Ints are read at int indices, so get(21) is byte offset 84 of the header.
		IntBuffer intBuffer = header.asIntBuffer();
		int flags = intBuffer.get(28);
		int depth = intBuffer.get(6);
		// Textures that set any of these flag bits are rejected, and the 0x200001 bits also reject
		// when depth is positive.
		if ((flags & 0x2001) != 0
				|| ((flags & 0x200001) != 0 && depth > 0)) {
			return false;
		}
		int headerFlags = intBuffer.get(2);
		
		boolean isValidFormat = false;
		if ((headerFlags & 0x4) != 0) {
			int formatFlag = intBuffer.get(21);
			if (fourCcMatches(formatFlag, "ATC ")) {
				format = GL_ATC_RGB_AMD;
				isValidFormat = true;
			} else if (fourCcMatches(formatFlag, "ATCA")) {
				format = GL_ATC_RGBA_EXPLICIT_ALPHA_AMD;
				isValidFormat = true;
			} else if (fourCcMatches(formatFlag, "ATCI")) {
				format = GL_ATC_RGBA_INTERPOLATED_ALPHA_AMD;
				isValidFormat = true;
			} else if (fourCcMatches(formatFlag, "ETC ")) {
				format = GL_ETC1_RGB8_OES;
				isValidFormat = true;
			}
		}
		if (!isValidFormat) {
			return false;
		}
		height = intBuffer.get(3);
		width = intBuffer.get(4);
		mipCount = intBuffer.get(7);
		// A mip count of 0 is treated as a single base level.
		if (mipCount == 0) {
			mipCount = 1;
		}
		int temph = height;
		int tempw = width;
		mipData = new ByteBuffer[mipCount];
		for (int j = 0; j < mipCount; j++) {
			int size = 0;
			
			// Block sizes are rounded up to whole 4x4 blocks
			switch(format)
			{
			case GL_ATC_RGB_AMD:
			case GL_ETC1_RGB8_OES:
				// Dimensions round up to multiples of 4; these formats take half a byte per pixel,
				// so 6x6 rounds to 8x8 and gives 32 bytes.
				size=((tempw+3)&(~0x3))*((temph+3)&(~0x3))/2;
				break;
			case GL_ATC_RGBA_INTERPOLATED_ALPHA_AMD:
			case GL_ATC_RGBA_EXPLICIT_ALPHA_AMD:
				// The alpha formats take one byte per pixel: 8x8 gives 64 bytes.
				size=((tempw+3)&(~0x3))*((temph+3)&(~0x3));
				break;
			}

			mipData[j] = ByteBuffer.allocate(size);
			mipData[j].order(littleEndian);
			try {
				stream.readFully(mipData[j].array());
			} catch (IOException e) {
				// A failed or short read only logs; the level keeps its zero-filled rest and
				// loading continues.
				Logger.error(e);
			}
			if (tempw > 1) {
				tempw /= 2;
			}
			if (temph > 1) {
				temph /= 2;
			}
		}
		// Rejected only when neither dimension has reached 1, meaning the mip chain stopped early
		// in both directions.
		if(temph!=1&&tempw!=1)
		{
			return false;
		}

		loaded = true;
		return true;
	}

	/**
	 * Release the resources used to track the texture in software.
	 */
	public void release() {
		// Only the CPU copy is dropped; uploadMipmaps then uploads nothing until load runs again.
		mipData = null;
		loaded = false;
	}
}
