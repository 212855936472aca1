/*
 * Keeps a tree of drawable nodes, each with its own transform, tint and optional vertex and index
 * data held in direct, native-order buffers. Drawing runs prepareDraw, which pushes the renderer's
 * matrix, an optional offset and a colour scale, then the children, then endDraw, which pops them
 * in reverse, so a node's state wraps its whole subtree. Vertex and index data reach the renderer
 * lazily, on the first bind or draw, and each node stores the generation read from the shared
 * static frameClock at that point. When that generation moves past the stored one, the next use
 * creates the buffers again. A dirty flag makes the next bind upload into the other of two buffer
 * ids and switch to it.
 */
package com.mironia.Z3DLib.scene;

import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.PooledRenderState;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

public class SceneNode {
   protected static final ByteOrder byteOrder;
   /**
    * Shared by every node; its generation decides whether a node's stored buffer ids still belong
    * to the live renderer.
    */
   public static RenderContext frameClock;
   protected Vec3 translation;
   /**
    * Angles for X, Y and Z in slots 0 to 2; applyTransform applies Z first, then Y, then X.
    */
   protected float[] rotation;
   protected float[] scale;
   /**
    * Red, green, blue and alpha multipliers pushed by prepareDraw; all start at 1.
    */
   protected float[] color;
   /**
    * Subtracted as the last step of applyTransform.
    */
   protected Vec3 origin;
   /**
    * Set only by setOrbit; until then applyTransform skips transformer.
    */
   private boolean useTransformer;
   protected Matrix4 transformer;
   public boolean visible;
   protected int layer;
   /**
    * Created on the first addChild or addOverlay, so null means no children and the tree walks
    * skip this node's children.
    */
   protected LinkedList children;
   /**
    * Which of the two indexBufferIds is current; it flips each time dirty index data is uploaded.
    */
   private int indexSlot;
   private int[] indexBufferIds;
   /**
    * frameClock's generation when the index ids were last created; -1 means none exist or they
    * were released.
    */
   private int indexBufferGeneration;
   /**
    * When true and the ids are current, the next drawElements uploads indexBuffer into the spare
    * id instead of reusing the bound one.
    */
   protected boolean indexDirty;
   /**
    * Chooses setIndexArray, which is handed the whole id array, over createShortBuffer, which
    * returns a single id into slot 0.
    */
   protected boolean indexArrayMode;
   protected FloatBuffer vertexBuffer;
   private int vertexSlot;
   private int[] vertexBufferIds;
   private int vertexBufferGeneration;
   protected boolean vertexDirty;
   protected ShortBuffer indexBuffer;
   /**
    * Same choice as indexArrayMode, for vertices: setVertexArray with both ids, or
    * createFloatBuffer for slot 0.
    */
   public boolean useArrayStorage;
   private ByteBuffer vertexBytes;
   /**
    * -1 means prepareDraw pushes no offset; 0 or more is pushed as given.
    */
   protected int drawMode;
   private ByteBuffer indexBytes;

   /**
    * Starts visible, with no children, no buffers, an identity transform and a white, opaque tint.
    */
   public SceneNode() {
      this.translation = new Vec3();
      this.rotation = new float[3];
      this.scale = new float[3];
      this.color = new float[4];
      this.origin = new Vec3();
      this.useTransformer = false;
      this.transformer = new Matrix4();
      this.visible = true;
      this.layer = 0;
      this.children = null;
      this.indexSlot = 0;
      this.indexBufferIds = new int[2];
      this.indexBufferGeneration = -1;
      this.indexDirty = false;
      this.indexArrayMode = false;
      this.vertexBuffer = null;
      this.vertexSlot = 0;
      this.vertexBufferIds = new int[2];
      this.vertexBufferGeneration = -1;
      this.vertexDirty = false;
      this.indexBuffer = null;
      this.useArrayStorage = false;
      this.vertexBytes = null;
      this.drawMode = -1;
      this.indexBytes = null;
      this.resetTransform();
   }

   /**
    * Builds a fresh node whose only child is node; node itself is shared, not copied.
    */
   public SceneNode(SceneNode node) {
      this.translation = new Vec3();
      this.rotation = new float[3];
      this.scale = new float[3];
      this.color = new float[4];
      this.origin = new Vec3();
      this.useTransformer = false;
      this.transformer = new Matrix4();
      this.visible = true;
      this.layer = 0;
      this.children = null;
      this.indexSlot = 0;
      this.indexBufferIds = new int[2];
      this.indexBufferGeneration = -1;
      this.indexDirty = false;
      this.indexArrayMode = false;
      this.vertexBuffer = null;
      this.vertexSlot = 0;
      this.vertexBufferIds = new int[2];
      this.vertexBufferGeneration = -1;
      this.vertexDirty = false;
      this.indexBuffer = null;
      this.useArrayStorage = false;
      this.vertexBytes = null;
      this.drawMode = -1;
      this.indexBytes = null;
      this.resetTransform();
      this.addChild(node);
   }

   /**
    * Scale and colour go to 1 so both are neutral when multiplied, and transformer becomes
    * identity.
    */
   private void resetTransform() {
      this.translation.set(0.0F, 0.0F, 0.0F);
      this.rotation[0] = this.rotation[1] = this.rotation[2] = 0.0F;
      this.scale[0] = this.scale[1] = this.scale[2] = 1.0F;
      this.color[0] = this.color[1] = this.color[2] = 1.0F;
      this.color[3] = 1.0F;
      this.origin.set(0.0F, 0.0F, 0.0F);
      this.transformer.setIdentity();
   }

   // Uploads the vertex buffer when it is missing or stale for the current context, then binds it.
   private void bindVertexBuffer(GlRenderer renderer, int stride, int normalOffset, int texOffset, int texOffset2, int colorOffset, int colorTexOffset) {
      int generation = frameClock.getGeneration();
      // Ids current and data unchanged: only the layout is set. Callers pass -1 for attributes
      // their layout lacks.
      if(this.vertexBufferGeneration >= generation && !this.vertexDirty) {
         renderer.setVertexLayout(this.vertexBufferIds[this.vertexSlot], stride, normalOffset, texOffset, texOffset2, colorOffset, colorTexOffset);
      } else if(this.vertexBufferGeneration >= generation) {
         int nextSlot = (this.vertexSlot + 1) % 2;
         renderer.setVertexPointer(this.vertexBuffer, this.vertexBufferIds[nextSlot]);
         this.vertexDirty = false;
         this.vertexSlot = (this.vertexSlot + 1) % 2;
         renderer.setVertexLayout(this.vertexBufferIds[this.vertexSlot], stride, normalOffset, texOffset, texOffset2, colorOffset, colorTexOffset);
      } else {
         if(this.useArrayStorage) {
            renderer.setVertexArray(this.vertexBuffer, this.vertexBufferIds);
         } else {
            this.vertexBufferIds[0] = renderer.createFloatBuffer(this.vertexBuffer);
         }

         // Stored so later binds in this generation take one of the cheaper branches above.
         this.vertexBufferGeneration = frameClock.getGeneration();
         this.vertexDirty = false;
         renderer.setVertexLayout(this.vertexBufferIds[0], stride, normalOffset, texOffset, texOffset2, colorOffset, colorTexOffset);
      }
   }

   /**
    * Appends, so the child is drawn after the ones already there.
    */
   public final int addChild(SceneNode node) {
      if(this.children == null) {
         this.children = new LinkedList();
      }

      this.children.add(node);
      // The returned index is the child's position in the list. It stays valid only until
      // addOverlay or remove shifts the list.
      return this.children.size() - 1;
   }

   public final void setTranslation(float x, float y, float z) {
      this.translation.set(x, y, z);
   }

   public final void setDrawMode(int mode) {
      this.drawMode = mode;
   }

   /**
    * A hidden node skips its whole subtree.
    */
   public void draw(GlRenderer renderer) {
      if(this.visible) {
         this.prepareDraw(renderer);
         this.drawChildren(renderer);
         this.endDraw(renderer);
      }

   }

   /**
    * Makes the same three-way choice as bindVertexBuffer, for the index ids. firstIndex counts
    * shorts, so it is doubled into a byte offset: firstIndex 192 gives 384 bytes.
    */
   protected final void drawElements(GlRenderer renderer, int mode, int count, int firstIndex) {
      int generation = frameClock.getGeneration();
      if(this.indexBufferGeneration >= generation && !this.indexDirty) {
         renderer.setMaskValue(this.indexBufferIds[this.indexSlot]);
         renderer.drawElements(mode, count, firstIndex * 2);
      } else if(this.indexBufferGeneration >= generation) {
         int nextSlot = (this.indexSlot + 1) % 2;
         renderer.setIndexPointer(this.indexBuffer, this.indexBufferIds[nextSlot]);
         this.indexDirty = false;
         this.indexSlot = (this.indexSlot + 1) % 2;
         renderer.setMaskValue(this.indexBufferIds[this.indexSlot]);
         renderer.drawElements(mode, count, firstIndex * 2);
      } else {
         if(this.indexArrayMode) {
            renderer.setIndexArray(this.indexBuffer, this.indexBufferIds);
         } else {
            this.indexBufferIds[0] = renderer.createShortBuffer(this.indexBuffer);
         }

         this.indexBufferGeneration = frameClock.getGeneration();
         this.indexDirty = false;
         renderer.setMaskValue(this.indexBufferIds[0]);
         renderer.drawElements(mode, count, firstIndex * 2);
      }
   }

   /**
    * Appends this node's steps to matrix in a fixed order: translation, rotation about Z, then Y,
    * then X, the setOrbit basis, scale, then the negated origin. Steps that would change nothing
    * (zero offset, zero angle, unit scale, no basis) are skipped.
    */
   public final void applyTransform(Matrix4 matrix) {
      // Vec3 keeps x, y and z in values starting at offset, so they are read from there.
      int offset = this.translation.offset;
      if(this.translation.values[offset] != 0.0F || this.translation.values[offset + 1] != 0.0F || this.translation.values[offset + 2] != 0.0F) {
         matrix.translate(this.translation);
      }

      if(this.rotation[2] != 0.0F) {
         matrix.rotate(this.rotation[2], 0.0F, 0.0F, 1.0F);
      }

      if(this.rotation[1] != 0.0F) {
         matrix.rotate(this.rotation[1], 0.0F, 1.0F, 0.0F);
      }

      if(this.rotation[0] != 0.0F) {
         matrix.rotate(this.rotation[0], 1.0F, 0.0F, 0.0F);
      }

      if(this.useTransformer) {
         matrix.multiplyBy(this.transformer);
      }

      if(this.scale[0] != 1.0F || this.scale[1] != 1.0F || this.scale[2] != 1.0F) {
         matrix.scale(this.scale[0], this.scale[1], this.scale[2]);
      }

      int originOffset = this.origin.offset;
      if(this.origin.values[originOffset] != 0.0F || this.origin.values[originOffset + 1] != 0.0F || this.origin.values[originOffset + 2] != 0.0F) {
         matrix.translateNegative(this.origin);
      }

   }

   public final void addTranslationXY(Vector2 vector) {
      this.translation.addXY(vector);
   }

   /**
    * Unlike draw, this does nothing for a node without children, and it calls renderTree on every
    * child, leaving each child to check its own visibility. state, matrix and values are only
    * passed down.
    */
   public void renderTree(RenderContext context, PooledRenderState state, Matrix4 matrix, int[] values) {
      if(this.children != null && this.visible) {
         this.prepareDraw(context.getRenderer());
         int size = this.children.size();

         for(int i = 0; i < size; ++i) {
            ((SceneNode)this.children.get(i)).renderTree(context, state, matrix, values);
         }

         this.endDraw(context.getRenderer());
      }
   }

   /**
    * Releases this node's buffers for context and, with recursive set, those of the whole subtree,
    * so the next bind or draw creates them again.
    */
   public void updateTree(RenderContext context, boolean recursive) {
      this.releaseVertexBuffer(context);
      this.releaseIndexBuffer(context);
      if(recursive && this.children != null) {
         int size = this.children.size();

         for(int i = 0; i < size; ++i) {
            ((SceneNode)this.children.get(i)).updateTree(context, recursive);
         }
      }

   }

   /**
    * Copies source into a new direct, native-order buffer sized for its capacity in floats. The
    * copy starts at source's current position, whereas uploadIndices rewinds source first. The
    * result is rewound so the renderer reads from the start.
    */
   protected final void uploadVertices(FloatBuffer source) {
      this.vertexBytes = ByteBuffer.allocateDirect(source.capacity() * 4);
      this.vertexBytes.order(ByteOrder.nativeOrder());
      this.vertexBuffer = this.vertexBytes.asFloatBuffer();
      this.vertexBuffer.put(source);
      ((Buffer)this.vertexBuffer).position(0);
   }

   protected final void uploadIndices(ShortBuffer source) {
      this.indexBytes = ByteBuffer.allocateDirect(source.capacity() * 2);
      this.indexBytes.order(ByteOrder.nativeOrder());
      this.indexBuffer = this.indexBytes.asShortBuffer();
      ((Buffer)source).position(0);
      this.indexBuffer.put(source);
      ((Buffer)this.indexBuffer).position(0);
   }

   /**
    * Wraps a float array the same way; an empty array gives an empty buffer.
    */
   protected final void uploadFloats(float[] values) {
      int length = values.length;
      this.vertexBytes = ByteBuffer.allocateDirect(length * 4);
      this.vertexBytes.order(ByteOrder.nativeOrder());
      this.vertexBuffer = this.vertexBytes.asFloatBuffer();
      this.vertexBuffer.put(values, 0, length);
      ((Buffer)this.vertexBuffer).position(0);
   }

   // Interleaves position (3), texture coordinate (2) and normal (3) per vertex.
   protected final void uploadInterleaved(float[] positions, float[] uvs, float[] normals) {
      // Each vertex takes 8 floats, 32 bytes, which is the layout drawTextured binds (uv at byte
      // 12, normal at byte 20). Example: 82 vertices need 2624 bytes. uvs must hold 2 floats and
      // normals 3 for each vertex counted from positions.
      int vertexCount = positions.length / 3;
      this.vertexBytes = ByteBuffer.allocateDirect(vertexCount * 4 * 8);
      this.vertexBytes.order(ByteOrder.nativeOrder());
      this.vertexBuffer = this.vertexBytes.asFloatBuffer();

      for(int i = 0; i < vertexCount; ++i) {
         this.vertexBuffer.put(positions, i * 3, 3);
         this.vertexBuffer.put(uvs, i * 2, 2);
         this.vertexBuffer.put(normals, i * 3, 3);
      }

      ((Buffer)this.vertexBuffer).position(0);
   }

   protected final void uploadIndexArray(short[] indices) {
      this.indexBytes = ByteBuffer.allocateDirect(indices.length * 2);
      this.indexBytes.order(ByteOrder.nativeOrder());
      this.indexBuffer = this.indexBytes.asShortBuffer();
      this.indexBuffer.put(indices);
      ((Buffer)this.indexBuffer).position(0);
   }

   /**
    * Inserts at the front, so this node is drawn before every existing child, and every index
    * returned earlier by addChild moves up by one.
    */
   public final int addOverlay(SceneNode node) {
      if(this.children == null) {
         this.children = new LinkedList();
      }

      this.children.addFirst(node);
      return 0;
   }

   public void onUpdate() {
   }

   public void setPosition(float x, float y) {
      this.translation.setXY(x, y);
   }

   public final void setRotation(float x, float y, float z) {
      this.rotation[0] = x;
      this.rotation[1] = y;
      this.rotation[2] = z;
   }

   public final void setTint(float red, float green, float blue, float alpha) {
      this.color[0] = red;
      this.color[1] = green;
      this.color[2] = blue;
      this.color[3] = alpha;
   }

   /**
    * Reserves room for count shorts, 2 bytes each, without filling it; the caller writes the
    * indices.
    */
   protected final void allocateIndexBuffer(int count) {
      this.indexBytes = ByteBuffer.allocateDirect(count * 2);
      this.indexBytes.order(ByteOrder.nativeOrder());
      this.indexBuffer = this.indexBytes.asShortBuffer();
   }

   public final void placeAt(Vector2 vector) {
      this.translation.setXY(vector);
   }

   public final void addTranslation(Vec3 source) {
      this.translation.copyFrom(source);
   }

   /**
    * Builds a basis from up and forward and turns on its use in applyTransform. side takes up's x
    * and negated y, and cross is side crossed with forward. Both temporaries come from Vec3's pool
    * and go back to it once setBasis has read them.
    */
   public final void setOrbit(Vec3 up, Vec3 forward) {
      Vec3 side = Vec3.obtain();
      Vec3 cross = Vec3.obtain();
      side.setXY(up.getX(), -up.getY());
      cross.setCross(side, forward);
      this.transformer.setBasis(cross, side, forward);
      cross.release();
      side.release();
      this.useTransformer = true;
   }

   /**
    * Deletes only while the stored generation is still current for context; ids from an older
    * generation are not passed to the renderer. Setting -1 makes the next bind create fresh ids.
    */
   protected final void releaseVertexBuffer(RenderContext context) {
      if(this.vertexBufferGeneration >= context.getGeneration()) {
         if(this.useArrayStorage) {
            context.getRenderer().deleteVertexBuffers(this.vertexBufferIds);
         } else {
            context.getRenderer().deleteVertexBuffer(this.vertexBufferIds[0]);
         }

         this.vertexBufferGeneration = -1;
      }

   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final void setRotationZ(float angle) {
      this.rotation[2] = angle;
   }

   public final void setOriginXY(float x, float y) {
      this.origin.setXY(x, y);
   }

   public final void setOrigin(float x, float y, float z) {
      this.origin.set(x, y, z);
   }

   protected final void allocateVertexBuffer(int count) {
      this.vertexBytes = ByteBuffer.allocateDirect(count * 4);
      this.vertexBytes.order(ByteOrder.nativeOrder());
      this.vertexBuffer = this.vertexBytes.asFloatBuffer();
   }

   /**
    * Must be paired with endDraw once the subtree is drawn. drawMode must not change in between,
    * or the offset push and pop stop matching.
    */
   public final void prepareDraw(GlRenderer renderer) {
      renderer.pushMatrix();
      Matrix4 currentMatrix = renderer.getCurrentMatrix();
      this.applyTransform(currentMatrix);
      if(this.drawMode >= 0) {
         renderer.pushOffset(this.drawMode);
      }

      // The colour is pushed last, so endDraw pops it first.
      renderer.pushColorScale(this.color[0], this.color[1], this.color[2], this.color[3]);
   }

   public final void addTranslationVector(Vec3 vector) {
      this.translation.add(vector);
   }

   protected final void releaseIndexBuffer(RenderContext context) {
      if(this.indexBufferGeneration >= context.getGeneration()) {
         if(this.indexArrayMode) {
            context.getRenderer().deleteIndexBuffers(this.indexBufferIds);
         } else {
            context.getRenderer().deleteIndexBuffer(this.indexBufferIds[0]);
         }

         this.indexBufferGeneration = -1;
      }

   }

   /**
    * Removes the first matching child; indices returned by addChild for later children shift down
    * by one.
    */
   public final boolean remove(SceneNode node) {
      return this.children == null?false:this.children.remove(node);
   }

   public final void rotateBy(float angle) {
      this.rotation[2] += angle;
   }

   /**
    * Moves the origin by (x, y) from where it is, rather than setting it.
    */
   public final void setOffset(float x, float y) {
      this.origin.translate(x, y, 0.0F);
   }

   public final void setColor(float red, float green, float blue) {
      this.color[0] = red;
      this.color[1] = green;
      this.color[2] = blue;
   }

   protected final void allocateInterleavedBuffer(int vertexCount) {
      this.vertexBytes = ByteBuffer.allocateDirect(vertexCount * 8 * 4);
      this.vertexBytes.order(ByteOrder.nativeOrder());
      this.vertexBuffer = this.vertexBytes.asFloatBuffer();
   }

   /**
    * Pops in the reverse order of prepareDraw's pushes.
    */
   public final void endDraw(GlRenderer renderer) {
      renderer.popColorScale();
      if(this.drawMode >= 0) {
         renderer.popOffset();
      }

      renderer.popMatrix();
   }

   public final void setRotationY(float angle) {
      this.rotation[1] = angle;
   }

   /**
    * The z scale is reset to 1.
    */
   public final void setSize(float x, float y) {
      this.scale[0] = x;
      this.scale[1] = y;
      this.scale[2] = 1.0F;
   }

   public final void setLayer(int layer) {
      this.layer = layer;
   }

   /**
    * Positions only: 3 floats, a 12-byte stride.
    */
   public final void drawPositions(GlRenderer renderer) {
      this.bindVertexBuffer(renderer, 12, -1, -1, -1, -1, -1);
   }

   /**
    * Returns null only when no child was ever added; an index out of range throws from
    * LinkedList.get.
    */
   public final SceneNode getChild(int index) {
      return this.children == null?null:(SceneNode)this.children.get(index);
   }

   public final void rotateY(float angle) {
      this.rotation[1] += angle;
   }

   /**
    * Position, then 4 colour floats at byte 12: 12 + 16 gives a 28-byte stride.
    */
   public final void drawColors(GlRenderer renderer) {
      this.bindVertexBuffer(renderer, 28, -1, -1, -1, 12, -1);
   }

   public final void setSize(float value) {
      this.scale[0] = value;
      this.scale[1] = value;
      this.scale[2] = value;
   }

   public final void drawWithTexture(GlRenderer renderer) {
      // The layout is position, then colour at byte 12, then the point size at byte 28 (the last
      // offset is the point size array's). The stride is 32 bytes.
      this.bindVertexBuffer(renderer, 32, -1, -1, -1, 12, 28);
   }

   public void setAlpha(float alpha) {
      this.color[3] = alpha;
   }

   /**
    * Matches uploadInterleaved: position, uv at byte 12 and normal at byte 20, with a 32-byte
    * stride.
    */
   public final void drawTextured(GlRenderer renderer) {
      this.bindVertexBuffer(renderer, 32, 20, 12, -1, -1, -1);
   }

   /**
    * Position, uv at byte 12, a second uv at 20 and normal at 28: 10 floats, 40 bytes.
    */
   public final void drawTexturedNormal(GlRenderer renderer) {
      this.bindVertexBuffer(renderer, 40, 28, 12, 20, -1, -1);
   }

   /**
    * Invisible children are skipped here as well as inside their own draw.
    */
   protected final void drawChildren(GlRenderer renderer) {
      if(this.children != null) {
         int size = this.children.size();

         for(int i = 0; i < size; ++i) {
            SceneNode child = (SceneNode)this.children.get(i);
            if(child.visible) {
               child.draw(renderer);
            }
         }
      }
   }

   /**
    * Not a clone: returns a new parent whose only child is this node, so later changes to this
    * node show through it.
    */
   public final SceneNode copy() {
      return new SceneNode(this);
   }

   /**
    * Moves the node 2 units along +z.
    */
   public final void offsetForward() {
      this.translation.translate(0.0F, 0.0F, 2.0F);
   }

   /**
    * Returns the live vector, so changing it moves the node.
    */
   public final Vec3 getPosition() {
      return this.translation;
   }

   public final float getAlpha() {
      return this.color[3];
   }

   static {
      byteOrder = ByteOrder.LITTLE_ENDIAN;
   }

}
