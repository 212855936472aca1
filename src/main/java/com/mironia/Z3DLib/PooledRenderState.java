/*
 * Reusable per-item render record (id, 2D and 3D position, velocity, params, frame, progress,
 * owner, kind, transform) kept in a static, class-wide pool that works as a fill-then-drain queue.
 * acquire hands out the next entry, reinitialized with the given id and the current time, growing
 * the list when needed; obtain then returns the filled entries in order. Past the last one obtain
 * returns null and resets both counters, so the next acquire starts again at the first entry.
 * hasPooled performs the same reset and tells whether obtain would return an entry; all three are
 * synchronized on the class.
 */
package com.mironia.Z3DLib;

import com.mironia.Z3DLib.scene.SceneNode;
import java.util.ArrayList;

public final class PooledRenderState {
   /**
    * Every instance ever made, in hand-out order; filled with 10 at class load and grown by
    * acquire.
    */
   private static ArrayList pool = new ArrayList();
   /**
    * Index of the next entry obtain returns; never exceeds poolSize.
    */
   private static int nextFree = 0;
   /**
    * Count of entries handed out by acquire since the last reset, not the list size.
    */
   private static int poolSize = 0;
   private int id;
   private long startTime;
   private float posX;
   private float posY;
   private float speed;
   private int state;
   private int frame;
   private float progress;
   private SceneNode owner;
   private int kind;
   /**
    * x, y, z, w parameters; setParams forces w to 1, while setParams2 and setParams3 leave the
    * remaining slots as they were.
    */
   private float[] params = new float[4];
   private Vec3 position3 = new Vec3();
   private Vec3 velocity3 = new Vec3();
   private Matrix4 transform = new Matrix4();

   static {
      fillPool(10);
   }

   private PooledRenderState() {
   }

   public final void setProgress(float progress) {
      this.progress = progress;
   }

   /**
    * Drain step: returns entries in acquire order; after the last one it returns null and resets
    * the counters, so later acquires reinitialize entries from the start and a caller must be done
    * with a returned state before then.
    */
   protected static synchronized PooledRenderState obtain() {
      PooledRenderState next = null;
      if(nextFree < poolSize) {
         next = (PooledRenderState)pool.get(nextFree++);
      } else {
         poolSize = 0;
         nextFree = 0;
      }

      return next;
   }

   protected static synchronized PooledRenderState acquire(int id) {
      ++poolSize;
      if(poolSize >= pool.size()) {
         // The pool stops growing at 1280 entries; the last slot is then reused
         if(pool.size() >= 1280) {
            --poolSize;
            // poolSize stays at 1279 here, so index 1278, the entry the previous acquire returned,
            // is reinitialized and handed out again.
            PooledRenderState pState = (PooledRenderState)pool.get(poolSize - 1);
            pState.initialize(id);
            return pState;
         }

         // Doubles the list: the tenth acquire on a 10-entry pool grows it to 20, then returns
         // index 9.
         fillPool(pool.size());
      }

      PooledRenderState pState = (PooledRenderState)pool.get(poolSize - 1);
      pState.initialize(id);
      return pState;
   }

   /**
    * Resets the counters when every filled entry has been read, then reports whether obtain would
    * return a state.
    */
   protected static synchronized boolean hasPooled() {
      boolean hasPooled = false;
      if(nextFree == poolSize) {
         poolSize = 0;
         nextFree = 0;
      }

      hasPooled = nextFree < poolSize;
      return hasPooled;
   }

   private static void fillPool(int additional) {
      for(int c = 0; c < additional; ++c) {
         PooledRenderState newState = new PooledRenderState();
         pool.add(newState);
      }

   }

   /**
    * Clears the per-use fields and stamps startTime from the wall clock; speed and transform keep
    * the values from the entry's previous use.
    */
   private void initialize(int id) {
      this.id = id;
      this.posX = this.posY = 0.0F;
      this.params[0] = this.params[1] = this.params[2] = this.params[3] = 0.0F;
      this.position3.set(0.0F, 0.0F, 0.0F);
      this.velocity3.set(0.0F, 0.0F, 0.0F);
      this.frame = 0;
      this.progress = 0.0F;
      this.owner = null;
      this.kind = 0;
      this.startTime = System.currentTimeMillis();
      this.state = 0;
   }

   protected final void setPosition(float x, float y) {
      this.posX = x;
      this.posY = y;
   }

   protected final void setParams(float x, float y, float z) {
      this.params[0] = x;
      this.params[1] = y;
      this.params[2] = z;
      this.params[3] = 1.0F;
   }

   public final void setOwner(SceneNode owner) {
      this.owner = owner;
   }

   protected final void setPosition3(Vec3 position) {
      this.position3.copyFrom(position);
   }

   protected final void setTransform(float[] xform) {
      this.transform.copyFrom(xform);
   }

   protected final void setSpeed(float speed) {
      this.speed = speed;
   }

   protected final void setParams2(float x, float y) {
      this.params[0] = x;
      this.params[1] = y;
   }

   protected final void setParams3(float x, float y, float z) {
      this.params[0] = x;
      this.params[1] = y;
      this.params[2] = z;
   }

   protected final void setState(int state) {
      this.state = state;
   }

   protected final void setVelocity3(Vec3 velocity) {
      this.velocity3.copyFrom(velocity);
   }

   public final int getId() {
      return this.id;
   }

   public final void setFrame(int frame) {
      this.frame = frame;
   }

   public final long getStartTime() {
      return this.startTime;
   }

   protected final void setKind(int kind) {
      this.kind = kind;
   }

   public final float getX() {
      return this.posX;
   }

   public final float getY() {
      return this.posY;
   }

   public final int getFrame() {
      return this.frame;
   }

   public final float getProgress() {
      return this.progress;
   }

   public final SceneNode getOwner() {
      return this.owner;
   }

   public final int getKind() {
      return this.kind;
   }

   public final float getVelocityX() {
      return this.velocity3.getX();
   }

   public final float getParamX() {
      return this.params[0];
   }

   public final float getParamY() {
      return this.params[1];
   }
}
