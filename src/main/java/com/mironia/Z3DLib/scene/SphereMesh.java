/*
 * Builds a textured sphere from two square pyramids, one with its pole at z = 1 and one with its
 * pole at z = -1, each subdivided twice. Positions and uvs go into fixed arrays through the
 * cursors positionIndex and uvIndex, and triangles through faceCount. subdivide advances all
 * three, so each hemisphere must be fully subdivided before the next vertices are written. The
 * finished data goes into SceneNode's interleaved vertex buffer and index buffer. draw then
 * renders the first hemisphere's indices with one texture and the second's with another.
 */
package com.mironia.Z3DLib.scene;

import com.mironia.Z3DLib.IntHashMap;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;

public final class SphereMesh extends SceneNode {
   /**
    * Maps an edge's two vertex indices to its midpoint vertex during one subdivision pass. It is
    * built in the constructor and set to null once both hemispheres are done.
    */
   private IntPairMap edgeMap;
   private int frontTexture;
   private int backTexture;
   /**
    * Triangles written so far, which is also the slot the next triangle goes to.
    */
   private int faceCount;
   /**
    * Next free float in the position array; divided by 3 it gives the next vertex index.
    */
   private int positionIndex;
   private int uvIndex;
   private IntHashMap lookupMap;
   private int indexCount = 0;

   /**
    * texCoords must hold 16 floats: four (u, v) corners for the first hemisphere, then four for
    * the second, in the order of the equator vertices (-d, -d), (d, -d), (d, d), (-d, d).
    */
   public SphereMesh(int frontTexture, int backTexture, float[] texCoords) {
      this.frontTexture = frontTexture;
      this.backTexture = backTexture;
      // The sizes fit exactly. Each hemisphere grows from 5 vertices to 13 after the first pass (8
      // edge midpoints) and to 41 after the second (28 more), so two give 82 vertices, 246
      // position floats and 164 uv floats. Its 4 triangles become 64, so two give 128 triangles
      // and 384 indices.
      float[] positions = new float[246];
      float[] uvs = new float[164];
      short[] indices = new short[384];
      this.faceCount = 0;
      this.positionIndex = 0;
      this.uvIndex = 0;
      // Each equator point (±d, ±d, 0) has length 1, since d squared twice is 1.
      float diagonal = 1.0F / (float)Math.sqrt(2.0D);
      float[] positions1 = positions;
      int vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 1.0F;
      float[] uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      // The pole's uv is the average of the four corner uvs.
      uvs1[vertex] = (texCoords[0] + texCoords[2] + texCoords[4] + texCoords[6]) / 4.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = (texCoords[1] + texCoords[3] + texCoords[5] + texCoords[7]) / 4.0F;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[0];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[1];
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[2];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[3];
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[4];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[5];
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[6];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[7];
      // Each call swaps its first two corners, so (0, 2, 3) is stored as (2, 0, 3).
      setTriangle(indices, this.faceCount++, false, 0, 2, 3);
      setTriangle(indices, this.faceCount++, false, 0, 3, 4);
      setTriangle(indices, this.faceCount++, false, 0, 4, 1);
      setTriangle(indices, this.faceCount++, false, 0, 1, 2);
      this.edgeMap = new IntPairMap(this);
      // Subdivides faces 0 to 3; afterwards faceCount is 64 and the front hemisphere fills the
      // first 192 indices.
      this.subdivide(0, positions, uvs, indices);
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -1.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = (texCoords[8] + texCoords[10] + texCoords[12] + texCoords[14]) / 4.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = (texCoords[9] + texCoords[11] + texCoords[13] + texCoords[15]) / 4.0F;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[8];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[9];
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[10];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[11];
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[12];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[13];
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = -diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = diagonal;
      positions1 = positions;
      vertex = this.positionIndex;
      this.positionIndex = vertex + 1;
      positions1[vertex] = 0.0F;
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[14];
      uvs1 = uvs;
      vertex = this.uvIndex;
      this.uvIndex = vertex + 1;
      uvs1[vertex] = texCoords[15];
      // count is 46 here, so count - 5 = 41 is the back pole and count - 4 to count - 1 are its
      // equator.
      int count = this.positionIndex / 3;
      // These corners run the other way around the pole than the front ones; worked through,
      // triangles in both hemispheres then wind the same way as seen from the centre.
      setTriangle(indices, this.faceCount++, false, count - 5, count - 2, count - 3);
      setTriangle(indices, this.faceCount++, false, count - 5, count - 1, count - 2);
      setTriangle(indices, this.faceCount++, false, count - 5, count - 4, count - 1);
      setTriangle(indices, this.faceCount++, false, count - 5, count - 3, count - 4);
      // Starts at face 64, so the front triangles are left alone.
      this.subdivide(this.faceCount - 4, positions, uvs, indices);
      // Neither map is needed once the geometry is built.
      this.edgeMap = null;
      this.lookupMap = null;
      count = positions.length;
      float[] normals = new float[count];
      int component = 0;

      // Each normal is its position negated, so normals point toward the centre.
      while(component < count) {
         normals[component] = -positions[component];
         ++component;
         normals[component] = -positions[component];
         ++component;
         normals[component] = -positions[component];
         ++component;
      }

      // Interleaved as position, uv and normal, the layout drawTextured binds.
      this.uploadInterleaved(positions, uvs, normals);
      this.uploadIndexArray(indices);
      // 128 triangles give 384 indices.
      this.indexCount = this.faceCount * 3;
   }

   // Splits every triangle from start on into four, twice; new edge midpoints are pushed onto
   // the unit sphere and shared between neighbouring triangles through edgeMap.
   private void subdivide(int start, float[] positions, float[] uvs, short[] indices) {
      // Faces appended at faceEnd or later during a pass are split only in the next pass. vertex
      // and uv are local write cursors, saved back to the fields at the end.
      int faceEnd = this.faceCount;
      int vertex = this.positionIndex;
      int uv = this.uvIndex;

      for(int pass = 0; pass < 2; ++pass) {
         int nextFace = faceEnd;
         for(int face = start; face < faceEnd; ++face) {
            // mid01 starts as the next free vertex index. If the edge already has a midpoint,
            // mid01 becomes that one and the unused free index passes on through nextVertex.
            int mid01 = vertex / 3;
            short s1 = indices[face * 3];
            short s2 = indices[face * 3 + 1];
            short s3 = indices[face * 3 + 2];
            int nextVertex;
            // A new midpoint averages both corners' positions and uvs, and the first new one in
            // this triangle takes index mid01.
            int found = this.edgeMap.find(s1, s2);
            if(found == -1) {
               positions[vertex] = (positions[s1 * 3] + positions[s2 * 3]) / 2.0F;
               positions[vertex + 1] = (positions[s1 * 3 + 1] + positions[s2 * 3 + 1]) / 2.0F;
               positions[vertex + 2] = (positions[s1 * 3 + 2] + positions[s2 * 3 + 2]) / 2.0F;
               vertex += 3;
               uvs[uv] = (uvs[s1 * 2] + uvs[s2 * 2]) / 2.0F;
               uvs[uv + 1] = (uvs[s1 * 2 + 1] + uvs[s2 * 2 + 1]) / 2.0F;
               uv += 2;
               Vec3.normalizeArray(positions, vertex - 3);
               this.edgeMap.put(s1, s2, mid01);
               nextVertex = mid01 + 1;
            } else {
               nextVertex = mid01;
               mid01 = found;
            }

            // Later new midpoints take nextVertex, which counts up only when a vertex is actually
            // written, so new vertices stay contiguous.
            int mid12 = this.edgeMap.find(s2, s3);
            if(mid12 == -1) {
               positions[vertex] = (positions[s2 * 3] + positions[s3 * 3]) / 2.0F;
               positions[vertex + 1] = (positions[s2 * 3 + 1] + positions[s3 * 3 + 1]) / 2.0F;
               positions[vertex + 2] = (positions[s2 * 3 + 2] + positions[s3 * 3 + 2]) / 2.0F;
               vertex += 3;
               uvs[uv] = (uvs[s2 * 2] + uvs[s3 * 2]) / 2.0F;
               uvs[uv + 1] = (uvs[s2 * 2 + 1] + uvs[s3 * 2 + 1]) / 2.0F;
               uv += 2;
               Vec3.normalizeArray(positions, vertex - 3);
               this.edgeMap.put(s2, s3, nextVertex);
               mid12 = nextVertex;
               ++nextVertex;
            }

            int mid20 = this.edgeMap.find(s3, s1);
            if(mid20 == -1) {
               positions[vertex] = (positions[s3 * 3] + positions[s1 * 3]) / 2.0F;
               positions[vertex + 1] = (positions[s3 * 3 + 1] + positions[s1 * 3 + 1]) / 2.0F;
               positions[vertex + 2] = (positions[s3 * 3 + 2] + positions[s1 * 3 + 2]) / 2.0F;
               vertex += 3;
               uvs[uv] = (uvs[s3 * 2] + uvs[s1 * 2]) / 2.0F;
               uvs[uv + 1] = (uvs[s3 * 2 + 1] + uvs[s1 * 2 + 1]) / 2.0F;
               Vec3.normalizeArray(positions, vertex - 3);
               this.edgeMap.put(s3, s1, nextVertex);
               uv += 2;
               mid20 = nextVertex;
            }

            // Three corner triangles go to new slots, keeping the parent's winding, and the
            // parent's slot is reused for the middle triangle. Example: face (a, b, c) with
            // midpoints m, n and p becomes (m, n, p) and adds (a, m, p), (m, b, n) and (n, c, p).
            setTriangle(indices, nextFace++, true, s1, mid01, mid20);
            setTriangle(indices, nextFace++, true, mid01, s2, mid12);
            setTriangle(indices, nextFace++, true, mid12, s3, mid20);
            indices[face * 3] = (short)mid01;
            indices[face * 3 + 1] = (short)mid12;
            indices[face * 3 + 2] = (short)mid20;
         }

         // Cleared after each pass, so midpoints are shared only within one pass. The two
         // hemispheres share none, which gives the equator separate vertices carrying each
         // hemisphere's uvs.
         this.edgeMap.clear();
         faceEnd = nextFace;
      }

      this.faceCount = faceEnd;
      this.positionIndex = vertex;
      this.uvIndex = uv;
   }

   // Writes a triangle; when keepOrder is false the first two corners are swapped.
   private static void setTriangle(short[] indices, int index, boolean keepOrder, int first, int second, int third) {
      // Corner indices are cast to short, so they must stay below 32768; here the largest is 81.
      if(keepOrder) {
         indices[index * 3] = (short)first;
         indices[index * 3 + 1] = (short)second;
         indices[index * 3 + 2] = (short)third;
      } else {
         indices[index * 3] = (short)second;
         indices[index * 3 + 1] = (short)first;
         indices[index * 3 + 2] = (short)third;
      }
   }

   /**
    * Takes effect on the next draw.
    */
   public final void setTextures(int front, int back) {
      this.frontTexture = front;
      this.backTexture = back;
   }

   /**
    * Draws both halves as triangle lists (mode 4 in GL): the first 192 indices, the front
    * hemisphere, with frontTexture, then the next 192, starting 192 indices in, with backTexture.
    */
   @Override
   public final void draw(GlRenderer renderer) {
      this.prepareDraw(renderer);
      // Binds the interleaved vertices; the index buffer is bound inside drawElements.
      this.drawTextured(renderer);
      renderer.bindTexture(this.frontTexture);
      this.drawElements(renderer, 4, this.indexCount / 2, 0);
      renderer.bindTexture(this.backTexture);
      this.drawElements(renderer, 4, this.indexCount / 2, this.indexCount / 2);
      this.drawChildren(renderer);
      this.endDraw(renderer);
   }
}
