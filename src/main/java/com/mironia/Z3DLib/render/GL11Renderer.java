/*
 * Records draw calls into a fixed pool of RenderCommand slots and replays them through OpenGL ES
 * 1.1 when endFrame runs. Each draw method copies the inherited current state (render mode, layer,
 * textures, buffer handles and offsets, matrix, color) into the next slot. endFrame sorts the used
 * slots and walks them. It skips any GL state call whose value matches the previous command, then
 * issues glDrawArrays or glDrawElements. Textures are decoded from resources on demand, cached by
 * id, and regenerated by flush. The gl field set by setGL serves every GL call, initialize must
 * run before texture loads for the device size limit to apply, and reset must be called before the
 * 1200 slots run out.
 */
package com.mironia.Z3DLib.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.os.Environment;

import com.mironia.Z3DLib.IntHashMap;
import com.mironia.Z3DLib.Logger;
import com.mironia.Z3DLib.Native;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Fields such as texture, secondTexture, mode, offset, viewX, maskValue and matrixStack are
 * inherited from GlRenderer and hold the current state that the draw methods copy into commands.
 */
public final class GL11Renderer extends GlRenderer {
	// reuse this array of integers for GL calls
	private static int[] tmpInts = new int[1];
	/**
	 * Maps a resource id to the GL texture handle made for it; both load paths return the cached
	 * handle instead of generating another.
	 */
	private IntHashMap textureCache;
	/**
	 * Maps an id to the compressed resource it came from, so flush can reload it the same way;
	 * flush keeps this map.
	 */
	private IntHashMap compressedSourceCache;
	private Context context;
	/**
	 * Allocated once and overwritten in place by each draw call; commandCount counts live slots,
	 * and a draw past slot 1199 throws ArrayIndexOutOfBoundsException since no bound is checked.
	 */
	private RenderCommand[] commands = new RenderCommand[1200];
	private int commandCount;
	/**
	 * Stays 256 until initialize reads GL_MAX_TEXTURE_SIZE; uploadMipmaps skips levels wider or
	 * taller than it.
	 */
	private int maxTextureSize = 256;
	/**
	 * Set after the first call to loadTexture(int, int, int), so the extension lookups for
	 * compression run only once.
	 */
	private boolean compressionChecked = false;
	private boolean atcSupported = false;
	private boolean etc1Supported = false;
	private boolean pointSpriteSupported = false;
	private boolean pointSizeArraySupported = false;
	private boolean mipmapEnabled = false;
	/**
	 * Usage hint for index buffers from setIndexArray only; the vertex buffer methods pass their
	 * own fixed hints.
	 */
	private int bufferUsage = GL11.GL_DYNAMIC_DRAW;
	private RenderItemComparator renderState = new RenderItemComparator(this);
	private CommandSorter commandSorter = new CommandSorter();
	/**
	 * Highest commandCount seen by endFrame across frames.
	 */
	private int peakCommandCount = 0;
	/**
	 * Every slot is filled up front, so the draw methods can use commands[commandCount] without a
	 * null check.
	 */
	public GL11Renderer(Context context) {
		this.context = context;
		for (int i = 0; i < commands.length; i++) {
			commands[i] = new RenderCommand(this);
		}
		commandCount = 0;
		textureCache = new IntHashMap(8);
		compressedSourceCache = new IntHashMap(8);
	}
	// try to load the requested compressed texture, returns the texture handle
	private int loadCompressedTexture(int id, int resId) {
		// A cached id returns its existing handle, as loadTexture(int) does.
		if (textureCache.containsKey(id)) {
			return textureCache.get(id);
		}
		// -1 is returned when CompressedTexture.load fails; neither cache gets an entry then, so a
		// later call tries again.
		int handle = -1;
		CompressedTexture ct = new CompressedTexture(context, resId);
		if (ct.load()) {
			// must generate a texture handle
			gl.glGenTextures(1, tmpInts, 0);
			handle = tmpInts[0];
			// The handle is generated only after a successful load, so a failed load leaves no GL
			// texture behind.
			ct.uploadMipmaps(gl, handle, maxTextureSize, mipmapEnabled);
			// keep the texture handle around
			textureCache.put(id, handle);
			// keep the resource id
			compressedSourceCache.put(id, resId);
		}
		// release runs on both paths, after the levels have been handed to GL.
		ct.release();
		return handle;
	}
	/** 
	 * uploads the bitmap and its successively halved levels as mipmaps,
	 * skipping levels larger than the maximum texture size
	 * (and the first level when mipmapping is enabled)
	 */
	private void uploadMipmaps(int handle, Bitmap original) {
		gl.glBindTexture(GL11.GL_TEXTURE_2D, handle);
		// A mipmapped minifying filter needs every level down to 1x1 for the texture to be
		// complete, which is why the loop below keeps halving until both sides reach 1.
		gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_NEAREST);
		gl.glTexParameterx(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		int mipMapLevel = 0;
		Bitmap bitmap = original;
		int width = original.getWidth();
		int height = original.getHeight();
		// A null config means no smaller copy can be made. The loop then ends after its first
		// pass: with mipmapping off a fitting bitmap gets level 0 alone, and with it on nothing is
		// uploaded.
		Bitmap.Config config = bitmap.getConfig();
		
		Canvas c = new Canvas();
		Matrix lhs = new Matrix();
		lhs.setScale((float) 0.5, (float) 0.5);
		// number of leading levels to skip before uploading
		int countDown = (mipmapEnabled ? 1 : 0);
		while (true) {
			// With mipmapping off and a limit of 256, a 512x128 bitmap is skipped, halved to
			// 256x64 and uploaded as level 0, then 128x32 as level 1, and so on through 4x1 and
			// 2x1 to 1x1 as level 8. countDown drops on every pass and stays below zero after the
			// skip.
			if (countDown-- <= 0 && width <= maxTextureSize && height <= maxTextureSize) {
				// mipMapLevel advances only on an upload, so skipped sizes leave no gaps in the
				// level numbers.
				GLUtils.texImage2D(GL11.GL_TEXTURE_2D, mipMapLevel++, bitmap, 0);
				// Other formats are only logged; the upload has already happened.
				int internalFormat = GLUtils.getInternalFormat(bitmap);
				if (internalFormat != GL11.GL_RGBA && internalFormat != GL11.GL_ALPHA) {
					Logger.info("Format: " + internalFormat);
				}
				// Reaching 1x1 ends the chain; the original bitmap belongs to the caller and is
				// never recycled here.
				if (width == 1 && height == 1) {
					if (bitmap != original) {
						bitmap.recycle();
					}
					break;
				}
			}
			// Each side stops at 1, so a non-square image keeps shrinking along its longer side;
			// integer division floors odd sizes, e.g. 5 becomes 2.
			if (width > 1) {
				width /= 2;
			}
			if (height > 1) {
				height /= 2;
			}
			// scale the previous level down by half
			if (config != null) {
				// Each level is a fresh bitmap drawn from the previous one through the half-scale
				// matrix with filtering, after which the previous intermediate bitmap is recycled.
				Bitmap temp = Bitmap.createBitmap(width, height, config);
				temp.setDensity(original.getDensity());
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				c.setBitmap(temp);
				// setBitmap resets the canvas matrix, so the half scale is set after it
				c.setMatrix(lhs);
				c.drawBitmap(bitmap,0,0,paint);
				if (bitmap != original) {
					bitmap.recycle();
				}
				bitmap = temp;
			}
			else {
				// the bitmap has no known config, so it cannot be scaled
				break;
			}
		}
	}
	// check the whitespace delimited string of GL extensions 
	// for the existence of the specified extension
	private boolean hasExtension(String extension) {
		// The string is fetched and split on every call, and matches are whole tokens, so a name
		// that is only a prefix of a listed extension does not count.
		String ext = gl.glGetString(GL11.GL_EXTENSIONS);
		String[] split = ext.split(" ");
		boolean rval = false;
		for (int i = 0; i < split.length; i++) {
			if (split[i].equals(extension)) {
				rval = true;
				break;
			}
		}
		return rval;
	}
	// try to load the specified resource, and return the texture handle
	private int loadTexture(int id) {
		int texture;
		// A cached id returns its handle without decoding, so each resource is decoded and
		// uploaded once until flush.
		if (textureCache.containsKey(id)) {
			texture = textureCache.get(id);
		}
		else {
			// The handle is generated before decoding, so a decode that yields a bitmap without a
			// config still gets a handle and a cache entry.
			gl.glGenTextures(1, tmpInts, 0);
			texture = tmpInts[0];
			// load a bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the resource's pixel size instead of scaling it for screen
			// density.
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
			// A null config is only logged; uploadMipmaps then uploads at most the first level.
			if (bitmap.getConfig() == null) {
				Logger.info("Failed to load texture: 0x" + Integer.toHexString(id));
				Logger.flushLog();
			}
			// upload to GL
			uploadMipmaps(texture, bitmap);
			// The decoded bitmap is owned here, so it is recycled after upload; uploadMipmaps
			// recycles only its own smaller copies.
			bitmap.recycle();
			// save in cache
			textureCache.put(id, texture);
		}
		return texture;
	}
	@Override
	public final int createTexture(Bitmap bitmap) {
		// Unlike loadTexture, the handle is not cached, and the caller keeps the bitmap, which is
		// not recycled here.
		gl.glGenTextures(1, tmpInts, 0);
		int texture = tmpInts[0];
		uploadMipmaps(texture, bitmap);
		return texture;
	}
	@Override
	public final int createFloatBuffer(FloatBuffer buffer) {
		// The whole capacity is uploaded from index 0, at 4 bytes per float, whatever the limit;
		// e.g. capacity 300 gives 1200 bytes.
		buffer.position(0);
		// The new buffer is left bound to GL_ARRAY_BUFFER when this returns.
		gl.glGenBuffers(1, tmpInts, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, tmpInts[0]);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, (buffer.capacity() * 4), buffer,
				GL11.GL_STATIC_DRAW);
		return tmpInts[0];
	}
	@Override
	public final int createShortBuffer(ShortBuffer buffer) {
		// Full capacity at 2 bytes per short; the element buffer bound here stays bound until
		// endFrame binds each command's index buffer.
		buffer.position(0);
		gl.glGenBuffers(1, tmpInts, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, tmpInts[0]);
		gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER,
				(buffer.capacity() * 2), buffer, GL11.GL_STATIC_DRAW);
		return tmpInts[0];
	}
	@Override
	public final void reset() {
		// Only the count is cleared; slots keep old values until the next draws overwrite them,
		// and endFrame does not call this itself.
		commandCount = 0;
	}
	@Override
	public final void clear(float r, float g, float b, float a) {
		gl.glClearColor(r, g, b, a);
		gl.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		// The returned code is discarded; the call reads and clears one pending GL error flag.
		gl.glGetError();
	}
	@Override
	public final void setTexture(int value) {
		// Sets a raw handle for later draws, bypassing the resource cache that bindTexture uses.
		texture = value;
	}
	@Override
	public final void drawPoints(int type, float size) {
		// commandCount is post-incremented, so the slot is claimed before it is filled.
		RenderCommand item = commands[commandCount++];
		// render state
		item.mode = mode;
		item.layer = offset;
		item.texture0 = texture;
		item.texture1 = secondTexture;
		item.vertexBuffer = viewX;
		item.stride = viewY;
		item.vertexOffset = lastFlag;
		item.normalOffset = viewWidth;
		item.texCoordOffset0 = viewHeight;
		item.texCoordOffset1 = scissorX;
		item.colorOffset = scissorY;
		item.pointSizeOffset = scissorWidth;
		// Zero unbinds the element buffer when endFrame reaches this command.
		item.indexBuffer = 0;
		// transform
		item.matrix.setFrom(matrixStack[matrixDepth]);
		// color
		item.red = scaleR;
		item.green = scaleG;
		item.blue = scaleB;
		item.alpha = scaleA;
		// draw call
		item.drawType = 2;
		item.primitive = GL11.GL_POINTS;
		item.firstOrCount = 0;
		// The type argument becomes the vertex count for glDrawArrays starting at vertex 0, and
		// size becomes the point size; drawType 2 selects the glDrawArrays path in endFrame.
		item.countOrOffset = type;
		item.pointSize = size;
	}
	/**
	 * The mode and offset parameters shadow the fields. this.mode is the render mode and
	 * this.offset the layer, while the parameters are the primitive and the byte offset into the
	 * index buffer.
	 */
	@Override
	public final void drawElements(int mode, int count, int offset) {
		RenderCommand item = commands[commandCount++];
		// render state
		item.mode = this.mode;
		item.layer = this.offset;
		item.texture0 = texture;
		item.texture1 = secondTexture;
		item.vertexBuffer = viewX;
		item.stride = viewY;
		item.vertexOffset = lastFlag;
		item.normalOffset = viewWidth;
		item.texCoordOffset0 = viewHeight;
		item.texCoordOffset1 = scissorX;
		item.colorOffset = scissorY;
		item.pointSizeOffset = scissorWidth;
		// maskValue supplies the index buffer handle that endFrame binds for glDrawElements.
		item.indexBuffer = maskValue;
		// transform
		item.matrix.setFrom(matrixStack[matrixDepth]);
		// color
		item.red = scaleR;
		item.green = scaleG;
		item.blue = scaleB;
		item.alpha = scaleA;
		// draw call
		item.drawType = 1;
		item.primitive = mode;
		item.firstOrCount = count;
		item.countOrOffset = offset;
	}
	/** Saves the the current GL surface to the SD card */
	@Override
	public final void saveScreenshot(int width, int height, String name) {
		// Nothing happens and nothing is logged when external storage cannot be written.
		File exstore = Environment.getExternalStorageDirectory();
		if (exstore.canWrite()) {
			File output = new File(exstore, name);
			// Four bytes per RGBA pixel, e.g. 480x800 needs 1,536,000 bytes.
			ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
			buf.order(ByteOrder.nativeOrder());
			// glReadPixels returns rows starting at the bottom of the surface; the buffer passes
			// through Native.jniFlipPixels before it becomes the bitmap.
			gl.glReadPixels(0, 0, width, height, GL11.GL_RGBA,
					GL11.GL_UNSIGNED_BYTE, buf);
			Native.jniFlipPixels(buf, width, height);
			Bitmap bmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(buf);
			// Write failures are logged and swallowed, so the caller gets no signal.
			try (FileOutputStream fos = new FileOutputStream(output)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				Logger.info("Screenshot saved to " + output.getAbsolutePath());
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
	@Override
	public final void setVertexPointer(FloatBuffer changedVertices, int offset) {
		// The offset parameter is the buffer handle to bind. The data replaces bytes from 0 over
		// capacity*4, so the GL buffer must be at least that large.
		changedVertices.position(0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, offset);
		gl.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, (changedVertices.capacity() * 4),
				changedVertices);
	}
	@Override
	public final void setVertexArray(FloatBuffer vertices, int[] buffers) {
		vertices.position(0);
		// Two buffers are generated and both filled with the same data, so buffers needs at least
		// two entries; deleteVertexBuffers frees the pair.
		gl.glGenBuffers(2, buffers, 0);
		for (int i = 0; i < 2; i++) {
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[i]);
			gl.glBufferData(GL11.GL_ARRAY_BUFFER, (vertices.capacity() * 4),
					vertices, GL11.GL_DYNAMIC_DRAW);
		}
	}
	@Override
	public final void setIndexPointer(ShortBuffer changedIndices, int offset) {
		// As in setVertexPointer, offset is the handle, and capacity*2 bytes are replaced from the
		// start.
		changedIndices.position(0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, offset);
		gl.glBufferSubData(GL11.GL_ELEMENT_ARRAY_BUFFER, 0,
				(changedIndices.capacity() * 2), changedIndices);
	}
	@Override
	public final void setIndexArray(ShortBuffer indices, int[] buffers) {
		indices.position(0);
		// Both handles get identical index data; deleteIndexBuffers frees the pair.
		gl.glGenBuffers(2, buffers, 0);
		for (int i = 0; i < 2; i++) {
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, buffers[i]);
			// Index buffers use bufferUsage, which initState may switch to static draw
			// depending on the renderer string.
			gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, (indices.capacity() * 2),
					indices, bufferUsage);
		}
	}
	@Override
	public final void setGL(GL11 gl) {
		// Every method here that calls GL reads this field, so it must be set before any of them
		// runs.
		this.gl = gl;
	}
	@Override
	public final void initState(boolean lighting) {
		gl.glDisable(GL11.GL_DITHER);
		// Counter-clockwise triangles are front faces and back faces are culled, so visible
		// geometry must wind counter-clockwise.
		gl.glEnable(GL11.GL_CULL_FACE);
		gl.glFrontFace(GL11.GL_CCW);
		gl.glCullFace(GL11.GL_BACK);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		// The unit-1 coordinate array is enabled through glClientActiveTexture, then unit 0 is
		// made active again so later pointer calls address unit 0.
		gl.glClientActiveTexture(GL11.GL_TEXTURE1);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glClientActiveTexture(GL11.GL_TEXTURE0);
		gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glEnable(GL11.GL_DEPTH_TEST);
		gl.glClearDepthf(1.0f);
		// LEQUAL lets a fragment at equal depth pass, so a surface drawn again at the same depth
		// still shows.
		gl.glDepthFunc(GL11.GL_LEQUAL);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		if (lighting) {
			gl.glEnable(GL11.GL_LIGHT0);
			// The position is transformed by the modelview current at this call; endFrame sets it
			// again each frame after loading its own modelview.
			gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition, 0);
			gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_AMBIENT, ambient, 0);
			gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuse, 0);
			// A black global ambient leaves LIGHT0's ambient term as the only ambient light.
			gl.glLightModelfv(GL11.GL_LIGHT_MODEL_AMBIENT, new float[] { 0.0f,
					0.0f, 0.0f, 1.0f }, 0);
			gl.glEnable(GL11.GL_RESCALE_NORMAL);
		}
		gl.glLineWidth(2);
		// These flags are only ever set to true; they gate the point-size array in endFrame and
		// the point sprites below.
		if (hasExtension("GL_OES_point_size_array")) {
			pointSizeArraySupported = true;
		}
		if (hasExtension("GL_OES_point_sprite")) {
			pointSpriteSupported = true;
		}
		if (pointSpriteSupported) {
			gl.glEnable(GL11.GL_POINT_SPRITE_OES);
			// COORD_REPLACE gives each point sprite coordinates across its square, so a textured
			// point shows the whole texture.
			gl.glTexEnvf(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL11.GL_TRUE);
		}
		String renderer = gl.glGetString(GL11.GL_RENDERER);
		// A case-sensitive substring match on the renderer string switches index buffers to static
		// draw.
		if (renderer.indexOf("NVIDIA") != -1) {
			Logger.info("NVIDIA renderer - using static buffer workaround");
			bufferUsage = GL11.GL_STATIC_DRAW;
		}
	}
	@Override
	public final void deleteVertexBuffers(int[] orphanedHandles) {
		GL11 gl = this.gl;
		// Deletes exactly two handles, the pair made by setVertexArray.
		gl.glDeleteBuffers(2, orphanedHandles, 0);
	}
	@Override
	public final void endFrame() {
		// Recorded before sorting; commandCount is left for reset to clear.
		if (commandCount > peakCommandCount) peakCommandCount = commandCount;
		GL11 gl = this.gl;
		// Sorts the first commandCount slots in place with renderState as comparator. The replay
		// below only touches GL state that differs from the previous command, so neighbours with
		// equal state cost no state calls.
		CommandSorter.sort(commands, 0, commandCount, renderState, commandSorter);
		// loop through all the render calls sent to the item manager
		int boundTextureHandle0 = -1;
		int boundTextureHandle1 = -1;
		int boundBuffer = -1;
		int boundIndexBuffer = -1;
		// Starting at 1 matches the glColor4f(1,1,1,1) below, so a white first command skips the
		// color call.
		float r = 1, g = 1, b = 1, a = 1;
		// -1 forces the first command's render mode to be applied; a mode outside 0 to 8 changes
		// no state.
		int mode = -1;
		gl.glColor4f(1, 1, 1, 1);
		gl.glMatrixMode(GL11.GL_PROJECTION);
		// This projection holds until a command reaches layer 10000, when viewMatrix replaces it.
		gl.glLoadMatrixf(projectionMatrix.values, projectionMatrix.offset);
		gl.glMatrixMode(GL11.GL_MODELVIEW);
		// Last layer seen; starting at -10000 makes the first command's layer count as a change.
		int newBatchThreshold = -10000;
		// Depth testing starts off, so commands with negative layers draw without it.
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glEnable(GL11.GL_LIGHTING);
		// When enabled is true the light is placed with an identity modelview, otherwise with
		// modelMatrix; glLightfv transforms the position by that matrix at the call.
		if (enabled) {
			gl.glLoadIdentity();
		}
		else {
			gl.glLoadMatrixf(modelMatrix.values, modelMatrix.offset);
		}
		gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition, 0);
		gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_AMBIENT, ambient, 0);
		gl.glLightfv(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuse, 0);
		// Lighting is left off; the render modes that need it turn it back on.
		gl.glDisable(GL11.GL_LIGHTING);
		// Every client array but vertices is turned off to match the false tracking flags declared
		// below.
		gl.glClientActiveTexture(GL11.GL_TEXTURE1);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glClientActiveTexture(GL11.GL_TEXTURE0);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
		if (pointSizeArraySupported) {
			gl.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
		}
		// texture0Enabled follows the unit-1 coordinate array and texture1Enabled the unit-0 one,
		// as the branches below use them.
		boolean texture0Enabled = false;
		boolean texture1Enabled = false;
		boolean normalEnabled = false;
		boolean colorEnabled = false;
		boolean pointSizeEnabled = false;
		for (int zz = 0; zz < commandCount; zz++) {
			// execute the render call
			RenderCommand item = commands[zz];
			// check if we have crossed a depth threshold and transitioned into 2D mode
			if (newBatchThreshold != item.layer) {
				// With layers -5, 0, 3, 10000 in order: reaching 0 turns depth testing on, 3 turns
				// depth writes off, and 10000 turns writes back on, loads viewMatrix as projection
				// and clears depth. A jump from a negative layer straight to a positive one
				// enables testing but leaves writes on.
				if (item.layer >= 0 && newBatchThreshold < 0) {
					gl.glEnable(GL11.GL_DEPTH_TEST);
				}
				else if (item.layer > 0 && newBatchThreshold == 0) {
					gl.glDepthMask(false);
				}
				if (item.layer >= 10000 && newBatchThreshold < 10000) {
					gl.glDepthMask(true);
					gl.glMatrixMode(GL11.GL_PROJECTION);
					gl.glLoadMatrixf(viewMatrix.values, viewMatrix.offset);
					gl.glMatrixMode(GL11.GL_MODELVIEW);
					// Clearing depth here means earlier geometry cannot hide layers from 10000 up.
					gl.glClear(GL11.GL_DEPTH_BUFFER_BIT);
				}
				newBatchThreshold = item.layer;
			}
			// bind the texture if it has changed
			if (boundTextureHandle0 != item.texture0) {
				boundTextureHandle0 = item.texture0;
				// This binds on the active unit, which each branch below leaves at TEXTURE0.
				gl.glBindTexture(GL11.GL_TEXTURE_2D, boundTextureHandle0);
			}
			if (boundTextureHandle1 != item.texture1) {
				boundTextureHandle1 = item.texture1;
				// Unit 1 is bound by switching to it and back, keeping TEXTURE0 active for the
				// bind above.
				gl.glActiveTexture(GL11.GL_TEXTURE1);
				gl.glBindTexture(GL11.GL_TEXTURE_2D, boundTextureHandle1);
				gl.glActiveTexture(GL11.GL_TEXTURE0);
			}
			// rebind buffers (and XYZ offsets of normals, texture, and color buffers)
			// if the type of buffer has changed
			if (boundBuffer != item.vertexBuffer) {
				// Pointers are set only when the handle differs from the previous command's, so
				// consecutive commands on one handle reuse its stride and offsets.
				boundBuffer = item.vertexBuffer;
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, item.vertexBuffer);
				// XYZ offset
				gl.glVertexPointer(3, GL11.GL_FLOAT, item.stride, item.vertexOffset);
				// UV offset
				if (item.texCoordOffset1 >= 0) {
					gl.glClientActiveTexture(GL11.GL_TEXTURE1);
					if (!texture0Enabled) {
						gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
					}
					gl.glTexCoordPointer(2, GL11.GL_FLOAT, item.stride, item.texCoordOffset1);
					gl.glClientActiveTexture(GL11.GL_TEXTURE0);
					texture0Enabled = true;
				}
				else if (texture0Enabled) {
					gl.glClientActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
					gl.glClientActiveTexture(GL11.GL_TEXTURE0);
					texture0Enabled = false;
				}
				if (item.texCoordOffset0 >= 0) {
					if (!texture1Enabled) {
						gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
					}
					gl.glTexCoordPointer(2, GL11.GL_FLOAT, item.stride, item.texCoordOffset0);
					texture1Enabled = true;
				}
				else if (texture1Enabled) {
					gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
					texture1Enabled = false;
				}
				// normal offset
				if (item.normalOffset >= 0) {
					if (!normalEnabled) {
						gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
					}
					gl.glNormalPointer(GL11.GL_FLOAT, item.stride, item.normalOffset);
					normalEnabled = true;
				}
				else if (normalEnabled) {
					gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
					normalEnabled = false;
				}
				// color offset
				if (item.colorOffset >= 0) {
					if (!colorEnabled) {
						gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
					}
					gl.glColorPointer(4, GL11.GL_FLOAT, item.stride, item.colorOffset);
					colorEnabled = true;
				}
				else if (colorEnabled) {
					gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
					colorEnabled = false;
				}
				// point size offset
				if (item.pointSizeOffset >= 0 && pointSizeArraySupported) {
					if (!pointSizeEnabled) {
						gl.glEnableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
					}
					Native.jniPointSizePointerOES(item.stride, item.pointSizeOffset);
					pointSizeEnabled = true;
				}
				else if (pointSizeArraySupported && pointSizeEnabled) {
					gl.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
					pointSizeEnabled = false;
				}
			}
			// rebind index buffer if it has changed  
			if (boundIndexBuffer != item.indexBuffer) {
				// Zero, stored by drawPoints and drawPrimitive, unbinds the element buffer.
				gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, item.indexBuffer);
				boundIndexBuffer = item.indexBuffer;
			}
			// apply the render mode if it has changed
			if (mode != item.mode) {
				mode = item.mode;
				// Modes 0, 1, 2, 7 and 8 use unit 0 with GL_MODULATE and turn unit 1 off. Mode 1
				// adds lighting, 8 keeps blending with an alpha cutoff above 0.025, 2 turns
				// blending off with a cutoff above 0.5, and 7 turns texturing off on both units.
				if (mode == 1) {
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glEnable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_MODULATE);
				}
				else if (mode == 0) {
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glDisable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_MODULATE);
				}
				else if (mode == 8) {
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glDisable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glEnable(GL11.GL_ALPHA_TEST);
					gl.glAlphaFunc(GL11.GL_GREATER, 0.025f);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_MODULATE);
				}
				else if (mode == 2) {
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glDisable(GL11.GL_LIGHTING);
					gl.glDisable(GL11.GL_BLEND);
					gl.glEnable(GL11.GL_ALPHA_TEST);
					gl.glAlphaFunc(GL11.GL_GREATER, 0.5f);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_MODULATE);
				}
				else if (mode == 3) {
					// RGB becomes primary color plus texture color minus 0.5 and alpha their
					// product; e.g. a texel of 0.5 leaves the vertex color unchanged.
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glDisable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_ADD_SIGNED);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA,
							GL11.GL_SRC_ALPHA);
				}
				else if (mode == 4) {
					// Unit 1 is set first and unit 0 last, so TEXTURE0 ends active. Unit 0 gives
					// primary color times texture. Unit 1 blends its texture over that by its
					// texel alpha: 1 shows unit 1's color and 0 shows unit 0's result. It keeps
					// unit 0's alpha.
					gl.glEnable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_INTERPOLATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_PREVIOUS);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_REPLACE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_PREVIOUS);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA,
							GL11.GL_SRC_ALPHA);
				}
				else if (mode == 5) {
					// Unit 0 interpolates from unit 1's texture to its own by unit 1's texel alpha
					// and takes alpha from its own texture; unit 1 then multiplies that by the
					// primary color in RGB and alpha.
					gl.glEnable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_PREVIOUS);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA,
							GL11.GL_PREVIOUS);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_INTERPOLATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_TEXTURE1);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC2_RGB,
							GL11.GL_TEXTURE1);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND2_RGB,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_REPLACE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
				}
				else if (mode == 6) {
					// Both units multiply: unit 0 gives primary color times its texture, and unit
					// 1 multiplies that by its own texture, in RGB and alpha alike.
					gl.glEnable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_PREVIOUS);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_PREVIOUS);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glEnable(GL11.GL_TEXTURE_2D);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
							GL11.GL_COMBINE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB,
							GL11.GL_SRC_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA,
							GL11.GL_MODULATE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA,
							GL11.GL_PRIMARY_COLOR);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA,
							GL11.GL_SRC_ALPHA);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA,
							GL11.GL_TEXTURE);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA,
							GL11.GL_SRC_ALPHA);
				}
				else if (mode == 7) {
					gl.glActiveTexture(GL11.GL_TEXTURE1);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glActiveTexture(GL11.GL_TEXTURE0);
					gl.glDisable(GL11.GL_TEXTURE_2D);
					gl.glDisable(GL11.GL_LIGHTING);
					gl.glEnable(GL11.GL_BLEND);
					gl.glDisable(GL11.GL_ALPHA_TEST);
					gl.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE
							, GL11.GL_MODULATE);
				}
			}
			// set the current color
			if (r != item.red ||
					g != item.green ||
					b != item.blue ||
					a != item.alpha) {
				r = item.red;
				g = item.green;
				b = item.blue;
				a = item.alpha;
				// The color is sent only when a component differs from the last one sent, by exact
				// float comparison.
				gl.glColor4f(r, g, b, a);
			}
			// transform the item to 3D space and render
			gl.glLoadMatrixf(item.matrix.values, item.matrix.offset);
			// Only drawType 1 and 2 draw; any other value draws nothing.
			switch (item.drawType) {
			case 2:
				if (item.primitive == GL11.GL_POINTS) {
					// Points turn depth writes off for their own draw and set them on again
					// afterwards.
					gl.glPointSize(item.pointSize);
					gl.glDepthMask(false);
					gl.glDrawArrays(item.primitive, item.firstOrCount, item.countOrOffset);
					gl.glDepthMask(true);
				}
				else {
					gl.glDrawArrays(item.primitive, item.firstOrCount, item.countOrOffset);
				}
				break;
			case 1:
				// firstOrCount is the index count and countOrOffset the byte offset into the bound
				// element buffer.
				gl.glDrawElements(item.primitive, item.firstOrCount, GL11.GL_UNSIGNED_SHORT, item.countOrOffset);
				break;
			}
		}
		// Layers above 0 may have left depth writes off; the next frame's clear needs them on.
		gl.glDepthMask(true);
	}
	@Override
	public final void bindTexture(int resId) {
		// Loads and caches on first use, then stores the handle as the texture for the following
		// draws.
		texture = loadTexture(resId);
	}
	/**
	 * Same copy of state as drawElements, but with drawType 2 and indexBuffer 0: offset is the
	 * first vertex and length the vertex count, mode is the primitive, and this.mode and
	 * this.offset stay the render mode and layer.
	 */
	@Override
	public final void drawPrimitive(int mode, int offset, int length) {
		RenderCommand item = commands[commandCount++];
		// render state
		item.mode = this.mode;
		item.layer = this.offset;
		item.texture0 = texture;
		item.texture1 = secondTexture;
		item.vertexBuffer = viewX;
		item.stride = viewY;
		item.vertexOffset = lastFlag;
		item.normalOffset = viewWidth;
		item.texCoordOffset0 = viewHeight;
		item.texCoordOffset1 = scissorX;
		item.colorOffset = scissorY;
		item.pointSizeOffset = scissorWidth;
		item.indexBuffer = 0;
		// transform
		item.matrix.setFrom(matrixStack[matrixDepth]);
		// color
		item.red = scaleR;
		item.green = scaleG;
		item.blue = scaleB;
		item.alpha = scaleA;
		// draw call
		item.drawType = 2;
		item.primitive = mode;
		item.firstOrCount = offset;
		item.countOrOffset = length;
	}
	@Override
	public final void deleteIndexBuffers(int[] orphanedHandles) {
		GL11 gl = this.gl;
		// Frees the pair made by setIndexArray, so the array needs at least two entries.
		gl.glDeleteBuffers(2, orphanedHandles, 0);
	}
	@Override
	public final void flush() {
		// Keys are read before the map is replaced, so every id is reloaded with a newly generated
		// handle instead of a cache hit; handles already held in texture or secondTexture are not
		// updated here.
		int[] keys = textureCache.keys();
		textureCache = new IntHashMap(8);
		for (int i = 0; i < keys.length; i++) {
			// compressedSourceCache is kept, so ids first loaded compressed reload from the same
			// compressed resource, and all others decode again.
			if (compressedSourceCache.containsKey(keys[i])) {
				loadCompressedTexture(keys[i], compressedSourceCache.get(keys[i]));
			}
			else {
				loadTexture(keys[i]);
			}
		}
	}
	@Override
	public final void bindSecondTexture(int resId) {
		secondTexture = loadTexture(resId);
	}
	@Override
	public final void loadTexture(int id, int etc1, int atc) {
		// first, check for and cache compression format support
		if (!compressionChecked) {
			// atc support
			atcSupported = 
					hasExtension("GL_AMD_compressed_ATC_texture") ||
					hasExtension("GL_ATI_compressed_texture_atitc") ||
					hasExtension("GL_ATI_texture_compression_atitc");
			etc1Supported = 
					hasExtension("GL_OES_compressed_ETC1_RGB8_texture");
			compressionChecked = true;
		}
		// ATC wins over ETC1 when both are given and supported; 0 means no resource of that kind.
		// The handle is only cached, not returned, and bindTexture with the same id then finds it.
		if (atc != 0 && atcSupported) {
			loadCompressedTexture(id, atc);
		}
		else if (etc1 != 0 && etc1Supported) {
			loadCompressedTexture(id, etc1);
		}
		else {
			loadTexture(id);
		}
	}
	@Override
	public final String getRendererName() {
		// Queries GL on each call instead of storing the string.
		return gl.glGetString(GL11.GL_RENDERER);
	}
	@Override
	public final void preloadTexture(int texture) {
		// Loads uncompressed into the cache without changing the current texture.
		loadTexture(texture);
	}
	@Override
	public final void initialize() {
		Logger.info("GL Info...");
		Logger.info("  Version: " + gl.glGetString(GL11.GL_VERSION));
		Logger.info("  Renderer: " + gl.glGetString(GL11.GL_RENDERER));
		Logger.info("  Vendor: " + gl.glGetString(GL11.GL_VENDOR));
		int[] params = new int[1];
		// Replaces the default 256 used by uploadMipmaps, so textures loaded before this call keep
		// the default limit.
		gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_SIZE, params, 0);
		maxTextureSize = params[0];
		Logger.info("  Max texture size: " + params[0]);
		gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_UNITS, params, 0);
		// Only logged; the count is not stored.
		Logger.info("  Max texture units: " + params[0]);
		if (gl instanceof GL10Ext) {
			Logger.info("  GL10Ext available");
		}
		if (gl instanceof GL11) {
			Logger.info("  GL11 available");
		}
		if (gl instanceof GL11Ext) {
			Logger.info("  GL11Ext available");
		}
		if (gl instanceof GL11ExtensionPack) {
			Logger.info("  GL11ExtensionPack available");
		}
		Logger.info("GL Extensions: ");
		String ext = gl.glGetString(GL11.GL_EXTENSIONS);
		String[] split = ext.split(" ");
		for (int i = 0; i < split.length; i++) {
			Logger.info("  " + split[i]);
		}
	}
	@Override
	public final void deleteVertexBuffer(int id) {
		// Uses the static tmpInts array, so calls must stay on one thread.
		tmpInts[0] = id;
		gl.glDeleteBuffers(1, tmpInts, 0);
	}
	@Override
	public final void deleteIndexBuffer(int value) {
		// Same single-handle deletion as deleteVertexBuffer, through the shared tmpInts array.
		tmpInts[0] = value;
		gl.glDeleteBuffers(1, tmpInts, 0);
	}
}
