/*
 * Static math helpers for rendering and motion: clamped interpolation and time ratios, 2D line and
 * swept-box intersection, and conversion between world space and window coordinates through the
 * combined projection × modelView matrix. Matrix and vector temporaries come from Matrix4/Vec3
 * obtain or wrap calls and are released before each method returns, on success and failure paths
 * alike. unprojectToWorld and projectToScreen report success as 1 and failure as 0 instead of
 * throwing, and write their answers into caller-supplied outputs.
 */
package com.mironia.Z3DLib;

import java.nio.FloatBuffer;

public final class GeometryUtil {
   /**
    * Class-wide scratch arrays; tmpVec4C, tmpVec4D and tmpMatrixD back the temporaries that
    * projectToScreen and writeEnvMapCoords wrap, so those calls share this storage across callers.
    */
   private static float[] tmpMatrixA = new float[16];
   private static float[] tmpVec4A = new float[4];
   private static float[] tmpVec4B = new float[4];
   private static float[] tmpVec4C = new float[4];
   private static float[] tmpMatrixB = new float[16];
   private static float[] tmpMatrixC = new float[16];
   private static float[] tmpVec4D = new float[4];
   private static float[] tmpMatrixD = new float[16];
   private static float[] tmpVec4E = new float[4];

   // Maps t from [a0, a1] onto [s0, s1], clamping outside the range
   public static float lerpClamped(float s0, float s1, float a0, float a1, float t) {
      // Example: s0=10, s1=20, a0=0, a1=4, t=1 gives 10 + 1/4 × 10 = 12.5; t=-3 gives 10 and t=9
      // gives 20.
      return t < a0?s0:(t > a1?s1:s0 + (t - a0) / (a1 - a0) * (s1 - s0));
   }

   public static float progressRatio(long start, long finish, long curr) {
      // Same clamping for timestamps, mapped onto 0..1: start=1000, finish=3000, curr=1500 gives
      // 500/2000 = 0.25.
      return curr < start?0.0F:(curr > finish?1.0F:0.0F + 1.0F * (float)(curr - start) / (float)(finish - start));
   }

   // Parameter along p0-p1 where it crosses the line q0-q1; NaN when the lines are parallel
   public static float lineIntersectT(Vector2 p0, Vector2 p1, Vector2 q0, Vector2 q1) {
      float x1 = p0.values[p0.offset];
      float y1 = p0.values[p0.offset + 1];
      float x2 = p1.values[p1.offset];
      float y2 = p1.values[p1.offset + 1];
      float x3 = q0.values[q0.offset];
      float y3 = q0.values[q0.offset + 1];
      float x4 = q1.values[q1.offset];
      float y4 = q1.values[q1.offset + 1];
      // 2D cross product of the two direction vectors; zero means the lines are parallel or
      // collinear.
      float divisor = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
      if(divisor == 0.0F) {
         return Float.NaN;
      } else {
         // Example: p0=(0,0), p1=(2,0), q0=(1,-1), q1=(1,1) give divisor 4 and numer 2, so t=0.5,
         // the point (1,0); t is not limited to 0..1, so callers needing a segment hit check the
         // range.
         float numer = (y1 - y3) * (x4 - x3) - (x1 - x3) * (y4 - y3);
         return numer / divisor;
      }
   }

   // Earliest time in [0, 1] at which the segment c0-c1 enters the box p0-p1 grown by r, or -1 if it never does
   public static float sweepOverlapTime(Vector2 p0, Vector2 p1, Vector2 c0, Vector2 c1, float r) {
      float tIn = 0.0F;
      float tOut = 1.0F;

      // Slab test run once per axis (x, then y); each axis narrows the shared entry/exit window
      // [tIn, tOut].
      for(int i = 0; i < 2; ++i) {
         float c0i = c0.component(i);
         float c1i = c1.component(i);
         // Growing the box by r on every side turns a radius-r mover into a point test.
         float p0i = p0.component(i) - r;
         float p1i = p1.component(i) + r;
         float tIna;
         float tOuta;
         if(c0i < c1i) {
            // Moving forward on this axis but starting past the far side or ending before the near
            // side means no overlap at any time.
            if(c0i > p1i || c1i < p0i) {
               return -1.0F;
            }

            // Example: c0i=0, c1i=10, box 4..6 give tIna=0.4 and tOuta=0.6; a start already inside
            // gives entry 0.
            tIna = c0i < p0i?(p0i - c0i) / (c1i - c0i):0.0F;
            tOuta = c1i > p1i?(p1i - c0i) / (c1i - c0i):1.0F;
         } else {
            // Backward or stationary on this axis; a stationary point inside the slab keeps the
            // window 0..1 without dividing by zero, and one outside returns -1 here.
            if(c1i > p1i || c0i < p0i) {
               return -1.0F;
            }

            tIna = c0i > p1i?(p1i - c0i) / (c1i - c0i):0.0F;
            tOuta = c1i < p0i?(p0i - c0i) / (c1i - c0i):1.0F;
         }

         if(tIna > tIn) {
            tIn = tIna;
         }

         if(tOuta < tOut) {
            tOut = tOuta;
         }

         // Entry after exit means the per-axis windows do not overlap, so the path never meets the
         // box.
         if(tOut < tIn) {
            return -1.0F;
         }
      }

      return tIn;
   }

   /**
    * Inverts projection × modelView and maps a window point back to world space; returns 0,
    * leaving point untouched, when that product has no inverse.
    */
   public static int unprojectToWorld(float winX, float winY, float winZ, Matrix4 modelView, Matrix4 projection, int[] viewport, Vec3 point) {
      int result = 0;
      Matrix4 screenToWorld = Matrix4.obtain();
      screenToWorld.multiplyOf(projection, modelView);
      Matrix4 inverse = Matrix4.obtain();
      if(!inverse.setInverseOf(screenToWorld)) {
         screenToWorld.release();
         inverse.release();
         result = 0;
      } else {
         screenToWorld.release();
         Vec3 tmpVector = Vec3.obtain();
         // Window to normalized device coordinates: viewport (0,0,800,600) and winX=400 give
         // 2×400/800 − 1 = 0.
         tmpVector.values[tmpVector.offset + 0] = 2.0F * (winX - (float)viewport[0]) / (float)viewport[2] - 1.0F;
         tmpVector.values[tmpVector.offset + 1] = 2.0F * (winY - (float)viewport[1]) / (float)viewport[3] - 1.0F;
         // Depth 0..1 maps to −1..1.
         tmpVector.values[tmpVector.offset + 2] = 2.0F * winZ - 1.0F;
         point.transformFrom(inverse, tmpVector);
         tmpVector.release();
         inverse.release();
         result = 1;
      }

      return result;
   }

   /**
    * Forward counterpart of unprojectToWorld: transforms point by projection × modelView, divides
    * by w and writes window x, y and depth 0..1 into result[offset..offset+2]; returns 0 and
    * writes nothing when w is 0.
    */
   public static int projectToScreen(Vec3 point, Matrix4 modelView, Matrix4 projection, int[] viewport, float[] result, int offset) {
      int ok = 0;
      Matrix4 worldToScreen = Matrix4.obtain();
      worldToScreen.multiplyOf(projection, modelView);
      Vec3 tmpVector = Vec3.obtainWrapping(tmpVec4C);
      tmpVector.transformInto(worldToScreen, point);
      worldToScreen.release();
      float w = tmpVector.getW();
      if(w == 0.0F) {
         tmpVector.release();
         ok = 0;
      } else {
         float invW = 1.0F / w;
         // Example: viewport (0,0,800,600) and x/w = 0.5 give 800 × 1.5 × 0.5 = 600.
         result[offset + 0] = (float)viewport[0] + (float)viewport[2] * (tmpVector.getX() * invW + 1.0F) * 0.5F;
         result[offset + 1] = (float)viewport[1] + (float)viewport[3] * (tmpVector.getY() * invW + 1.0F) * 0.5F;
         result[offset + 2] = (tmpVector.getZ() * invW + 1.0F) * 0.5F;
         tmpVector.release();
         ok = 1;
      }

      return ok;
   }

   public static void writeEnvMapCoords(Matrix4 worldView, FloatBuffer texCoord0) {
      // Eye position in world space: the origin transformed by the inverse world-view matrix.
      Vec3 vEye = Vec3.obtainWrapping(tmpVec4D);
      vEye.set(0.0F, 0.0F, 0.0F);
      Matrix4 tmpMatrix = Matrix4.wrap(tmpMatrixD);
      tmpMatrix.setInverseOf(worldView);
      vEye.transform(tmpMatrix);
      // Reuse the same matrix for the rotation/scale part of the world view
      tmpMatrix.setFrom(worldView);
      tmpMatrix.clearTranslation();
      // Length of the transformed unit X axis is the world-view's scale along X, passed to the
      // native call as multiplier.
      Vec3 tmpVector = Vec3.obtain(1.0F, 0.0F, 0.0F);
      tmpVector.transform(tmpMatrix);
      float multiplier = tmpVector.length();
      tmpVector.release();
      // One native call covers texCoord0 from index 0 to its capacity, using the eye position and
      // scale found above.
      Native.jniEnvMapTexCoord(texCoord0, 0, texCoord0.capacity(), tmpMatrixD, vEye.getX(), vEye.getY(), vEye.getZ(), multiplier);
      vEye.release();
      tmpMatrix.release();
   }
}
