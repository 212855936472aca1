package com.mironia.Z3DLib.render;

import android.graphics.Bitmap;

import com.mironia.Z3DLib.Matrix4;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Abstract base class defining the renderer interface for Z3DLib.
 * Subclasses implement the actual rendering backend.
 *
 * <p>Besides the abstract graphics operations it keeps a matrix stack,
 * a color scale stack, a mode stack and an offset stack.</p>
 */
public abstract class GlRenderer {
	/**
	 * Not set by the constructor; stays null until setGL is called, so subclasses that draw need
	 * setGL first.
	 */
	protected GL11 gl;
	
	protected float scaleR=1.0f;
	protected float scaleG=1.0f;
	protected float scaleB=1.0f;
	protected float scaleA=1.0f;
	
	private static final int matrixSize = 512;
	/**
	 * Backing store shared by every matrixStack entry: 512 floats hold 32 matrices of 16 floats
	 * each, entry i starting at float i*16.
	 */
	private float[] matrixData =new float[matrixSize];
	private static final int matrixStackSize = 32;
	 
	protected Matrix4[] matrixStack =new Matrix4[matrixStackSize]; 
	protected int matrixDepth =0;
	
	private static final int modeStackSize = 32;
	private int[] modeStack=new int[modeStackSize];
	private int modeStackTop=0;
	protected int mode;
	
	private static final int offsetStackSize = 32;
	private int[] offsetStack=new int[offsetStackSize];
	private int offsetStackTop=0;
	protected int offset;
	private int baseOffset;
	
	protected boolean enabled=true;
	
	protected float[] lightPosition=new float[4];
	protected float[] diffuse=new float[4];
	protected float[] ambient=new float[4];
	
	protected Matrix4 projectionMatrix=new Matrix4();
	protected Matrix4 viewMatrix=new Matrix4();
	protected Matrix4 modelMatrix=new Matrix4();
	
	private float[] colorStack;
	private int colorStackTop;
	
	protected int viewX;
	protected int viewY;
	protected int lastFlag;
	protected int viewWidth;
	protected int viewHeight;
	protected int scissorX;
	protected int scissorY;
	protected int scissorWidth;
	
	protected int texture;
	protected int secondTexture;
	
	protected int maskValue;
	protected int paramC;
	protected int paramD;
	
	/**
	 * Create a new renderer instance.
	 * Initializes the matrix stack, color stack, and default lighting parameters.
	 */
	public GlRenderer() {
		// Each Matrix4 is a view over its own 16-float slice of matrixData, so pushMatrix can copy
		// a level with one System.arraycopy.
		for(int i=0;i<matrixStackSize;i++)
		{
			matrixStack[i]=new Matrix4(matrixData,i*16);
		}
		// Only the root is set to identity; deeper levels hold whatever the last push copied into
		// them.
		matrixStack[0].setIdentity();
		
		// 128 floats, room for 32 nested pushColorScale calls of 4 floats each; a 33rd push
		// without a pop throws ArrayIndexOutOfBoundsException.
		colorStack=new float[matrixSize/4];
		colorStackTop=0;
		
		lightPosition[0]=100.0f;
		lightPosition[1]=100.0f;
		lightPosition[2]=100.0f;
		lightPosition[3]=1.0f;
		
		diffuse[0]=1.0f;
		diffuse[1]=1.0f;
		diffuse[2]=1.0f;
		diffuse[3]=1.0f;
		
		ambient[0]=0.2f;
		ambient[1]=0.2f;
		ambient[2]=0.2f;
		ambient[3]=1.0f;
		
		modelMatrix.setIdentity();
	}
	
	public abstract int createTexture(Bitmap bitmap);
	
	public abstract int createFloatBuffer(FloatBuffer buffer);
	
	public abstract int createShortBuffer(ShortBuffer buffer);
	
	public abstract void reset();
	
	/**
	 * Set the light intensity as the first component of the diffuse light color.
	 * @param arg First component. The second and third components are set to 1.0.
	 */
	public final void setIntensity(float arg)
	{
		// Resets green and blue to 1.0 and leaves the alpha component untouched.
		diffuse[0]=arg;
		diffuse[1]=1.0f;
		diffuse[2]=1.0f;
	}
	
	public abstract void clear(float red, float green, float blue, float alpha);

	public abstract void setTexture(int handle);

	public abstract void drawPoints(int count, float pointSize);

	public abstract void drawElements(int mode, int count, int offset);

	public final void setVertexLayout(int vx, int vy, int vw, int vh,
			int sx, int sy, int sw) {
		viewX=vx;
		viewY=vy;
		// Always cleared, even though no parameter for it is passed.
		lastFlag=0;
		viewWidth=vw;
		viewHeight=vh;
		scissorX=sx;
		scissorY=sy;
		scissorWidth=sw;
	}
	
	public abstract void saveScreenshot(int width, int height, String name);
	
	public final void setModelMatrix(Matrix4 m)
	{
		modelMatrix.setFrom(m);
	}

	/**
	 * Set the projection and view matrices used for rendering.
	 * @param projection The projection matrix
	 * @param view The view matrix
	 */
	public final void setMatrices(Matrix4 projection, Matrix4 view) {
		projectionMatrix.setFrom(projection);
		viewMatrix.setFrom(view);
	}

	public abstract void setVertexPointer(FloatBuffer buf, int i);
	
	public abstract void setVertexArray(FloatBuffer vertex, int[] offset);

	public abstract void setIndexPointer(ShortBuffer buf, int i);
	
	public abstract void setIndexArray(ShortBuffer indices, int[] offset);

	/**
	 * Set the GL context used by this renderer.
	 */
	public void setGL(GL11 set_gl) {
		gl=set_gl;
	}
	
	public abstract void initState(boolean lighting);
	
	public abstract void deleteVertexBuffers(int[] buffers);
	
	public abstract void endFrame();

	
	/**
	 * Set a uniform alpha multiplier. This resets the RGB scale to 1.0.
	 * @param alpha The alpha value (0.0 = transparent, 1.0 = opaque)
	 */
	public final void setAlphaScale(float alpha) {
		// Replaces any accumulated scale instead of multiplying into it, but leaves the color
		// stack as it is, so a later popColorScale still restores the saved values.
		scaleR=1.0f;
		scaleG=1.0f;
		scaleB=1.0f;
		scaleA=alpha;
	}

	/**
	 * Push a color scale onto the internal color stack. The current scales are saved
	 * and multiplied by the given factors. Must be paired with popColorScale().
	 * 
	 * @param r Red scale factor
	 * @param g Green scale factor
	 * @param b Blue scale factor
	 * @param a Alpha scale factor
	 */
	public final void pushColorScale(float r, float g, float b, float a)
	{
		colorStack[colorStackTop++]=scaleR;
		colorStack[colorStackTop++]=scaleG;
		colorStack[colorStackTop++]=scaleB;
		colorStack[colorStackTop++]=scaleA;
		// Scales compound multiplicatively: pushing 0.5 alpha twice gives 0.25 until both are
		// popped.
		scaleR*=r;
		scaleG*=g;
		scaleB*=b;
		scaleA*=a;
	}
	
	public abstract void bindTexture(int texture);
	
	public abstract void drawPrimitive(int mode, int texture, int vertexCount);

	/**
	 * Replace the root of the matrix stack with the given matrix and reset the stack depth.
	 * The matrix data is copied, not referenced.
	 * @param setRootMatrix4 The matrix to set as the root matrix
	 */
	public final void setRootMatrix(Matrix4 setRootMatrix4)
	{
		matrixStack[0].setFrom(setRootMatrix4);
		// Drops any pushed levels without checking that pushes and pops were balanced.
		matrixDepth=0;
	}

	public abstract void deleteIndexBuffers(int[] buffers);

	public abstract void flush();

	public abstract void bindSecondTexture(int resId);

	public abstract void loadTexture(int id, int etc1, int atc);

	public abstract String getRendererName();

	public abstract void preloadTexture(int resId);

	public abstract void initialize();

	public abstract void deleteVertexBuffer(int buffer);

	/**
	 * Reset the matrix stack to identity.
	 */
	public final void resetMatrixStack() {
		matrixStack[0].setIdentity();
		matrixDepth=0;
	}

	public abstract void deleteIndexBuffer(int buffer);

	public final void pushMatrix()
	{
		// Copies the current level into the next slot, so the new top starts equal to its parent;
		// at depth 31 the copy runs past matrixData and throws.
		int offset=matrixDepth*16;
		System.arraycopy(matrixData, offset, matrixData, offset+16, 16);
		matrixDepth++;
	}
	
	/**
	 * Set the base offset and clear the offset stack.
	 * @param offset The base offset value
	 */
	public final void setTextureOffset(int offset) {
		this.offset = offset;
		baseOffset=offset;
		// Saved offsets are discarded, so a pushOffset before this call must not be paired with a
		// popOffset after it.
		offsetStackTop=0;
	}
	
	public final void popMatrix()
	{
		// No underflow check; popping at depth 0 makes getCurrentMatrix index -1 and throw.
		matrixDepth--;
	}

	/**
	 * Set the mask value.
	 * @param mask The mask value for the current object
	 */
	public final void setMaskValue(int mask) {
		maskValue=mask;
	}
	
	public final Matrix4 getCurrentMatrix()
	{
		return matrixStack[matrixDepth];
	}

	public final void pushMode(int newMode) {
		modeStack[modeStackTop++]=mode;
		mode=newMode;
	}

	/**
	 * Get the matrix two levels below the current one on the stack.
	 * @return The Matrix4 two levels below the top of the matrix stack
	 */
	public final Matrix4 getPreviousMatrix()
	{
		// Needs matrixDepth of at least 2, otherwise the index is negative.
		return matrixStack[matrixDepth-2];
	}

	public final void pushOffset(int i) {
		offsetStack[offsetStackTop++]=offset;
		// Relative to baseOffset, not to the current offset, so nested pushes do not accumulate.
		offset=baseOffset+i;
	}
	
	public final void popColorScale()
	{
		// Must follow a matching pushColorScale; with an empty stack the index goes negative and
		// throws.
		colorStackTop-=4;
		scaleR=colorStack[colorStackTop];
		scaleG=colorStack[colorStackTop+1];
		scaleB=colorStack[colorStackTop+2];
		scaleA=colorStack[colorStackTop+3];
	}

	public final void popMode() {
		// Like popOffset, no check for an empty stack.
		mode=modeStack[--modeStackTop];
	}
	
	public final void popOffset() {
		offset=offsetStack[--offsetStackTop];
	}
	
	/**
	 * Get the current offset.
	 * @return The current offset value
	 */
	public final int getOffset() {
		return offset;
	}
	
}
