/*
 * Builds and draws a textured band, extruded in z, around a closed polygon, optionally cut into a
 * repeating pattern of drawn pieces and gaps that scrolls with a phase. Callers add polygon points
 * with addPoint and pattern pieces with addSegment, then set taper and phase; draw calls rebuild,
 * which measures the polygon and sizes the buffers on its first call, and on each dirty call lays
 * the pieces out along the loop and writes geometry edge by edge. For each edge, rebuild writes a
 * 16-vertex prism into shared static scratch arrays, then either indexes it whole through
 * emitBasePrism or cuts it into pieces through buildSegment. The scratch data is then appended to
 * the node's buffers with indices offset by vertexBase, and draw issues the whole band as one
 * triangle list. Points must all be added before the first draw, because edge lengths are measured
 * only once.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Native;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every vertex is eight floats: position x, y, z, texture u, v, then normal x, y, z, so a vertex
 * index is a float offset divided by 8. The band spans z from 0 to textureTileLength, so that
 * field sets both the extrusion depth and the v extent of the side and cap faces.
 */
public class TrailRenderer2 extends SceneNode {
	/**
	 * Sets the inherited storage flags so the node draws interleaved arrays through an index list.
	 * It starts dirty so the first draw builds geometry, and the given texture id is bound on
	 * every draw that has triangles.
	 */
	public TrailRenderer2(final int texture) {
		useArrayStorage = true;
		indexArrayMode = true;
		// buildSegment offsets cut points by the unit normal without multiplying by halfWidth, so
		// its outer points land on the join lines only while halfWidth is 1; both assignments in
		// this class set exactly 1.
		this.halfWidth = 1.0f;
		this.textureTileLength = 1.0f;
		this.uScale = 1.0f;
		this.dirty = true;
		this.textureId = texture;
	}
	
	// Builds the geometry for the part of the current segment between two fractions along it.
	// The clip codes tell where the outer edge of each end meets the inner outline: 1 = start edge, 2 = inner edge, 3 = end edge.
	private void buildSegment(final float startFraction, final float endFraction, final boolean joinsMeet) {
		// Reads the current edge from the static fields rebuild has just set (start, end, normal,
		// joinA, joinB, segLength) and appends after the 16 base vertices already in vertexData,
		// so it must only run inside rebuild's per-edge loop. startFraction lies below
		// endFraction, both in 0..1. A cut end adds eight vertices, then a four-vertex cap and, on
		// a miter edge, a two-vertex wall. startClip 0 means the base prism's own start vertices
		// serve; it also stays 0 when an intersection below is parallel.
		int startClip = 0;
		// Point on the polygon edge at startFraction, e.g. start (0,0), end (10,0) and fraction
		// 0.25 give (2.5, 0).
		final float fromX = TrailRenderer2.startX + (TrailRenderer2.endX - TrailRenderer2.startX) * startFraction;
		final float fromY = TrailRenderer2.startY + (TrailRenderer2.endY - TrailRenderer2.startY) * startFraction;
		float fromOuterX;
		float fromOuterY;
		// Exact comparison: rebuild passes 0 as the start of an edge's first piece, and then no
		// cut is made. For an edge along +x the normal is (0,-1), so the outer point is one unit
		// below the edge point.
		if (startFraction == 0.0f) {
			fromOuterX = fromX + TrailRenderer2.normalX;
			fromOuterY = fromY + TrailRenderer2.normalY;
		}
		else {
			final float innerAX = TrailRenderer2.joinAX;
			final float innerAY = TrailRenderer2.joinAY;
			// In float arithmetic this tiny addend changes a joinB coordinate only when its
			// magnitude is below about 0.017; larger coordinates round back to the same value, so
			// the intersection is unaffected there.
			final float innerBX = TrailRenderer2.joinBX + 0.000000001f;
			final float innerBY = TrailRenderer2.joinBY + 0.000000001f;
			fromOuterX = fromX + TrailRenderer2.normalX;
			fromOuterY = fromY + TrailRenderer2.normalY;
			// Intersects the line through the edge point and fromOuter, which is perpendicular to
			// the edge, with the outer join line; t is the position along it, 0 at joinA and 1 at
			// joinB. denom can be zero when joinA and joinB coincide after the joins met, and then
			// the clip code stays 0 and the start is handled like the edge start. Example: edge
			// (0,0)-(10,0), joinA (3,-1), joinB (9,-1), cut at (1,0): denom 6, t = -2/6 = -1/3.
			final float denom = (innerBY - innerAY) * (fromOuterX - fromX) - (innerBX - innerAX) * (fromOuterY - fromY);
			if (denom != 0.0f) {
				final float t = ((fromOuterX - fromX) * (fromY - innerAY) - (fromOuterY - fromY) * (fromX - innerAX)) / denom;
				// t below 0 means the perpendicular passes before joinA, so the outer point is
				// taken on the start miter, the line from joinA to the edge start, with edgeT
				// running 0 at joinA to 1 at the start. In the example above edgeDenom is -3,
				// edgeT 2/3 and the hit point (1, -1/3), giving code 1.
				if (t < 0.0f) {
					final float edgeX = TrailRenderer2.startX;
					final float edgeY = TrailRenderer2.startY;
					final float edgeDenom = (edgeY - innerAY) * (fromOuterX - fromX) - (edgeX - innerAX) * (fromOuterY - fromY);
					if (edgeDenom != 0.0f) {
						final float edgeT = ((fromOuterX - fromX) * (fromY - innerAY) - (fromOuterY - fromY) * (fromX - innerAX)) / edgeDenom;
						final float hitX = innerAX + (edgeX - innerAX) * edgeT;
						final float hitY = innerAY + (edgeY - innerAY) * edgeT;
						fromOuterX = hitX;
						fromOuterY = hitY;
						startClip = 1;
					}
				}
				else if (t > 1.0f) {
					// t above 1 means the perpendicular passes beyond joinB, so the outer point is
					// taken on the end miter, the line from the edge end to joinB, with edgeT 0 at
					// the end and 1 at joinB; code 3.
					final float edgeX = TrailRenderer2.endX;
					final float edgeY = TrailRenderer2.endY;
					final float edgeDenom = (innerBY - edgeY) * (fromOuterX - fromX) - (innerBX - edgeX) * (fromOuterY - fromY);
					if (edgeDenom != 0.0f) {
						final float edgeT = ((fromOuterX - fromX) * (fromY - edgeY) - (fromOuterY - fromY) * (fromX - edgeX)) / edgeDenom;
						final float hitX = edgeX + (innerBX - edgeX) * edgeT;
						final float hitY = edgeY + (innerBY - edgeY) * edgeT;
						fromOuterX = hitX;
						fromOuterY = hitY;
						startClip = 3;
					}
				}
				else {
					// t within 0..1 puts the outer point on the outer join edge itself, code 2;
					// with an edge along +x and halfWidth 1 this is simply the edge point shifted
					// one unit along the normal.
					final float hitX = innerAX + (innerBX - innerAX) * t;
					final float hitY = innerAY + (innerBY - innerAY) * t;
					fromOuterX = hitX;
					fromOuterY = hitY;
					startClip = 2;
				}
			}
		}
		// Distance from joinA to the outer point, used as u on the outer side face so it continues
		// the base face there, whose u is 0 at joinA (vertex 12) and dirLength at joinB (vertex
		// 13). With joinA (3,-1) and an outer point (5,-1) it is 2.
		final float fromOuterDist = (float)Math.sqrt((fromOuterX - TrailRenderer2.joinAX) * (fromOuterX - TrailRenderer2.joinAX) + (fromOuterY - TrailRenderer2.joinAY) * (fromOuterY - TrailRenderer2.joinAY));
		// Local index of the first of the eight cut vertices, relative to this edge's scratch
		// data; vertexBase is added when indexing. With only the 16 base vertices written so far
		// it is 16.
		final int fromVertex = TrailRenderer2.vertexCursor / 8;
		// The eight cut vertices copy the base prism's four groups in order: offsets 0 and 1 on
		// the z 0 face (edge point, outer point), 2 and 3 on the inner side face at z
		// textureTileLength and 0, 4 and 5 on the z textureTileLength face, 6 and 7 on the outer
		// side face at z 0 and textureTileLength. The index lists below use these offsets.
		if (startClip != 0) {
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			// u on the inner side face is distance along the edge, matching base vertex 4 (u 0)
			// and 5 (u segLength); a cut at fraction 0.25 of a 10-long edge gets 2.5 before
			// uScale.
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.segLength * startFraction * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.segLength * startFraction * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			// The z textureTileLength face uses negated planar coordinates, like base vertices 8
			// to 11, so cut vertices on that face sample the same texture positions as the base
			// face they split.
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -fromX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -fromY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -fromOuterX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -fromOuterY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterDist * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterDist * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
		}
		// Same cut for the piece's far end, producing endClip, toOuterX/Y and, if cut, eight more
		// vertices in the same order.
		int endClip = 0;
		final float toX = TrailRenderer2.startX + (TrailRenderer2.endX - TrailRenderer2.startX) * endFraction;
		final float toY = TrailRenderer2.startY + (TrailRenderer2.endY - TrailRenderer2.startY) * endFraction;
		float toOuterX;
		float toOuterY;
		// Exact comparison: rebuild passes 1.0 as the end of an edge's last piece, and that end is
		// left to the base prism's own end vertices.
		if (endFraction == 1.0f) {
			toOuterX = toX + TrailRenderer2.normalX;
			toOuterY = toY + TrailRenderer2.normalY;
		}
		else {
			final float innerAX = TrailRenderer2.joinAX;
			final float innerAY = TrailRenderer2.joinAY;
			final float innerBX = TrailRenderer2.joinBX + 0.000000001f;
			final float innerBY = TrailRenderer2.joinBY + 0.000000001f;
			toOuterX = toX + TrailRenderer2.normalX;
			toOuterY = toY + TrailRenderer2.normalY;
			// Mirrors the start-side intersection with the perpendicular through the far-end
			// point; the code chosen follows the same t ranges, so a far end on the outer edge
			// gets 2 and one past joinB gets 3.
			final float denom = (innerBY - innerAY) * (toOuterX - toX) - (innerBX - innerAX) * (toOuterY - toY);
			if (denom != 0.0f) {
				final float t = ((toOuterX - toX) * (toY - innerAY) - (toOuterY - toY) * (toX - innerAX)) / denom;
				if (t < 0.0f) {
					final float edgeX = TrailRenderer2.startX;
					final float edgeY = TrailRenderer2.startY;
					final float edgeDenom = (edgeY - innerAY) * (toOuterX - toX) - (edgeX - innerAX) * (toOuterY - toY);
					if (edgeDenom != 0.0f) {
						final float edgeT = ((toOuterX - toX) * (toY - innerAY) - (toOuterY - toY) * (toX - innerAX)) / edgeDenom;
						final float hitX = innerAX + (edgeX - innerAX) * edgeT;
						final float hitY = innerAY + (edgeY - innerAY) * edgeT;
						toOuterX = hitX;
						endClip = 1;
						toOuterY = hitY;
					}
				}
				else if (t > 1.0f) {
					// Line from the edge end to joinB, parameterized from the end, so edgeT 0 is
					// the end point and 1 is joinB.
					final float edgeX = TrailRenderer2.endX;
					final float edgeY = TrailRenderer2.endY;
					final float edgeDenom = (innerBY - edgeY) * (toOuterX - toX) - (innerBX - edgeX) * (toOuterY - toY);
					if (edgeDenom != 0.0f) {
						final float edgeT = ((toOuterX - toX) * (toY - edgeY) - (toOuterY - toY) * (toX - edgeX)) / edgeDenom;
						final float hitX = edgeX + (innerBX - edgeX) * edgeT;
						final float hitY = edgeY + (innerBY - edgeY) * edgeT;
						toOuterX = hitX;
						endClip = 3;
						toOuterY = hitY;
					}
				}
				else {
					final float hitX = innerAX + (innerBX - innerAX) * t;
					final float hitY = innerAY + (innerBY - innerAY) * t;
					endClip = 2;
					toOuterX = hitX;
					toOuterY = hitY;
				}
			}
		}
		final float toOuterDist = (float)Math.sqrt((toOuterX - TrailRenderer2.joinAX) * (toOuterX - TrailRenderer2.joinAX) + (toOuterY - TrailRenderer2.joinAY) * (toOuterY - TrailRenderer2.joinAY));
		// When the start was also cut, toVertex equals fromVertex + 8, since the start's eight
		// vertices were written first; with no cut start it equals fromVertex.
		final int toVertex = TrailRenderer2.vertexCursor / 8;
		// Same eight-vertex order as the start cut, so offsets 0 to 7 from toVertex mean the same
		// faces as from fromVertex.
		if (endClip != 0) {
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.segLength * endFraction * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.segLength * endFraction * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -toX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -toY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -toOuterX * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -toOuterY * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterDist * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterDist * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
		}
		// Index lists for pieces with at least one cut end. Along the edge the outline positions
		// run: edge start (code 0 as a start), start miter 1, outer edge 2, end miter 3, edge end
		// (code 0 as an end); there is a layout for every pair whose start comes before its end in
		// that order, and for equal codes. Bare numbers are base prism vertices; fromVertex and
		// toVertex offsets are cut vertices.
		if (startClip != 0 || endClip != 0) {
			// Equal codes here mean both ends are cut, since this branch needs one nonzero code,
			// and on the same outline edge, so the piece is a plain box between the two cut
			// groups: one quad per face group, eight triangles. Example: fractions 0.3 to 0.6 with
			// both outer points on the outer edge.
			if (startClip == endClip) {
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 5);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 6);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 6);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 7);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 6);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 7);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 7);
				this.primitiveCount += 8;
			}
			else if (startClip == 0) {
				// The piece starts at the edge start, so the start side uses base vertices and
				// only the far end is cut. With the far outer point on the start miter the piece
				// never reaches joinA: the z 0 face is the triangle (start, cut point, cut outer
				// point), the top face the matching triangle, plus the inner side quad, four
				// triangles in all.
				if (endClip == 1) {
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 9);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 5);
					this.primitiveCount += 4;
				}
				else if (endClip == 2) {
					// Far outer point on the outer edge: the z 0 face is the quad start, cut
					// point, cut outer point, joinA (vertex 3), the top face matches it, and the
					// inner and outer side faces run from the base start to the cut, eight
					// triangles.
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 9);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 15);
					this.primitiveCount += 8;
				}
				else if (endClip == 3) {
					// Far outer point on the end miter, so the piece includes the whole outer
					// edge: the z 0 face is the pentagon start, cut point, cut outer point, joinB,
					// joinA fanned from vertex 0 into three triangles, the top face likewise, then
					// the inner side quad and the full base outer face 12 to 15, ten triangles.
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 9);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 13);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 15);
					this.primitiveCount += 10;
				}
			}
			else if (startClip == 1) {
				// Start outer point on the start miter. With the far end on the outer edge the z 0
				// face is the pentagon from-point, to-point, to-outer, joinA, from-outer, fanned
				// from the from-point; the top matches, the inner side is a quad and the outer
				// side runs from joinA to the far cut, ten triangles. The miter stretch from
				// from-outer to joinA is walled by the cap code further down.
				if (endClip == 2) {
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 7);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 15);
					this.primitiveCount += 10;
				}
				else if (endClip == 3) {
					// Start on the start miter, end on the end miter: the z 0 and top faces are
					// hexagons (from-point, to-point, to-outer, joinB, joinA, from-outer) fanned
					// into four triangles each, with the inner side quad and the full base outer
					// face, twelve triangles.
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 13);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 15);
					this.primitiveCount += 12;
				}
				else if (endClip == 0) {
					// Start on the start miter, piece running to the edge end: the z 0 face is the
					// pentagon from-point, end, joinB, joinA, from-outer, the top matches, the
					// inner side runs from the cut to base vertices 5 and 6, and the full base
					// outer face is included, ten triangles.
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 13);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 15);
					this.primitiveCount += 10;
				}
			}
			else if (startClip == 2) {
				// Start on the outer edge, end on the end miter: pentagons from-point, to-point,
				// to-outer, joinB, from-outer on the z 0 and top faces, the inner side quad, and
				// an outer side quad from the start cut to joinB (base 13 and 14), ten triangles.
				if (endClip == 3) {
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + toVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(toVertex + this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 13);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 7);
					this.primitiveCount += 10;
				}
				else if (endClip == 0) {
					// Start on the outer edge, piece running to the edge end: quads from-point,
					// end, joinB, from-outer on both z faces, the inner side to base 5 and 6, and
					// the outer side from the cut to joinB, eight triangles.
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 5);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 13);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 6);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
					TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 7);
					this.primitiveCount += 8;
				}
			}
			else if (startClip == 3 && endClip == 0) {
				// Start on the end miter, piece running to the edge end: the piece is a thin
				// wedge, so each z face is the single triangle from-point, end, from-outer, plus
				// the inner side quad, four triangles.
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 0);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 5);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 3);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + fromVertex + 4);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(fromVertex + this.vertexBase + 5);
				this.primitiveCount += 4;
			}
		}
		else {
			// Neither end cut, so the piece is the whole edge and the base prism is indexed as is.
			this.emitBasePrism(joinsMeet);
		}
		// A cut start gets a cap quad across the band at the cut, from the edge point to the outer
		// point and from z 0 to textureTileLength. Its normal (normalY, -normalX) is the edge
		// direction reversed: for an edge along +x the normal is (0,-1) and the cap normal (-1,0).
		if (startClip != 0) {
			final int capVertex = TrailRenderer2.vertexCursor / 8;
			// Length of the cut line, used as the cap's v extent; in the start-miter example it
			// runs from (1,0) to (1,-1/3), giving 1/3.
			final float startEdgeLength = (float)Math.sqrt((fromOuterX - fromX) * (fromOuterX - fromX) + (fromOuterY - fromY) * (fromOuterY - fromY));
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.uScale * startEdgeLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.uScale * startEdgeLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 1);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 3);
			this.primitiveCount += 2;
			// With the start on the start miter, the piece's outer outline runs along that miter
			// from the cut's outer point to joinA, or to the far end's outer point when that end
			// is on the start miter too. The layouts for code 1 paired with a different end code
			// index no outer side vertices at the start, so this two-vertex wall covers that
			// stretch.
			if (startClip == 1) {
				if (endClip == 1) {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
				}
				else {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY;
				}
				// Reads back the corner coordinates just written, whichever of the two points was
				// chosen, to measure the wall's length from the start cut's outer point.
				final float dx = TrailRenderer2.vertexData[TrailRenderer2.vertexCursor - 2] - fromOuterX;
				final float dy = TrailRenderer2.vertexData[TrailRenderer2.vertexCursor - 1] - fromOuterY;
				final float cornerDist = (float)Math.sqrt(dx * dx + dy * dy);
				// capVertex + 4 sits at z textureTileLength with u 0 and capVertex + 5 at z 0 with
				// u textureTileLength times uScale, matching the cap's own u at those heights, so
				// texture runs on across the fold. v continues from the cap: in the example the
				// cap ends at 1/3 and the corner joinA (3,-1) lies about 2.108 further, so v is
				// about 2.441 before uScale.
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = (startEdgeLength + cornerDist) * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
				if (endClip == 1) {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
				}
				else {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY;
				}
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = (cornerDist + startEdgeLength) * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
				// Two triangles join the cap's outer vertices (capVertex + 1 at z 0, + 2 at z
				// textureTileLength) to the corner pair just written.
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 4);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 5);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(capVertex + this.vertexBase + 4);
				this.primitiveCount += 2;
			}
		}
		// A cut far end gets the matching cap with normal (-normalY, normalX), the edge direction:
		// for an edge along +x it is (1,0). Its vertices run from z textureTileLength down to z 0,
		// the reverse of the start cap, so the two caps face opposite ways.
		if (endClip != 0) {
			final int capVertex = TrailRenderer2.vertexCursor / 8;
			final float endEdgeLength = (float)Math.sqrt((toOuterX - toX) * (toOuterX - toX) + (toOuterY - toY) * (toOuterY - toY));
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.uScale * endEdgeLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toOuterY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.uScale * endEdgeLength;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = toY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
			TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 1);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 3);
			this.primitiveCount += 2;
			// With the far end on the end miter, the outline runs along that miter from the cut's
			// outer point to joinB, or to the start's outer point when the start is on the end
			// miter too, and this wall covers that stretch.
			if (endClip == 3) {
				if (startClip == 3) {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
				}
				else {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY;
				}
				final float dx = TrailRenderer2.vertexData[TrailRenderer2.vertexCursor - 2] - toOuterX;
				final float dy = TrailRenderer2.vertexData[TrailRenderer2.vertexCursor - 1] - toOuterY;
				final float cornerDist = (float)Math.sqrt(dx * dx + dy * dy);
				// Here the first corner vertex is at z 0 with u 0 and the second at z
				// textureTileLength with u textureTileLength times uScale, matching the end cap,
				// whose z textureTileLength vertices carry that u.
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = (endEdgeLength + cornerDist) * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
				if (startClip == 3) {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = fromOuterY;
				}
				else {
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY;
				}
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = (cornerDist + endEdgeLength) * this.uScale;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
				TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
				// Same two-triangle wall as at the start, joining the end cap's outer vertices to
				// the corner pair.
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 4);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 2);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 1);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 5);
				TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + capVertex + 4);
				this.primitiveCount += 2;
			}
		}
	}
	
	/**
	 * Triangle layouts over the 16 base vertices. joinsMeet set means the joins met, so the
	 * faces 0-3 and 8-11 become single triangles: 4 triangles instead of 8.
	 */
	private void emitBasePrism(final boolean joinsMeet) {
		// Indices are vertexBase plus local numbers 0 to 15, so the base vertices must be the
		// first 16 in the scratch array, which rebuild ensures by resetting vertexCursor before
		// writing them. When the joins met, joinA equals joinB, so the outer side face 12 to 15
		// has no width and is left out.
		if (joinsMeet) {
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 1);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 5);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 7);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 9);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
			this.primitiveCount += 4;
		}
		else {
			// Each four-vertex group becomes two triangles fanned from its first vertex, (0,1,2)
			// and (0,2,3) and so on, eight in all.
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 1);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 0);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 2);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 3);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 5);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 4);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 6);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 7);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 9);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 8);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 10);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 11);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 13);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 12);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 14);
			TrailRenderer2.indexData[TrailRenderer2.indexCursor++] = (short)(this.vertexBase + 15);
			this.primitiveCount += 8;
		}
	}
	
	/**
	 * Restores the unit half width and forces a rebuild on the next draw; points, pieces and the
	 * measured layout are kept.
	 */
	public final void init() {
		this.halfWidth = 1.0f;
		this.dirty = true;
	}
	
	/**
	 * Keeps only the fractional part, so 2.75 and -0.25 both store 0.75, since floor(-0.25) is -1.
	 * A stationary band draws every edge whole regardless of phase, so only a moving pattern is
	 * marked dirty.
	 */
	public final void setPhase(float phase) {
		this.phase = phase - (float)Math.floor(phase);
		if (!this.stationary) {
			this.dirty = true;
		}
	}
	
	/**
	 * Appends a polygon point; the polygon closes from the last point back to the first. Points
	 * past the 60th are dropped without notice, and points added after the first rebuild are never
	 * measured, because segment lengths, totalLength and buffer sizes are computed only then.
	 */
	public final void addPoint(final float x, final float y) {
		if (this.pointCount < 60) {
			this.polygonX[this.pointCount] = x;
			this.polygonY[this.pointCount] = y;
			this.pointCount++;
			this.dirty = true;
		}
	}
	
	/**
	 * Appends one pattern piece with its relative weight; rebuild builds geometry only for pieces
	 * whose flag is set and leaves the others as gaps. Pieces past the 60th are dropped. A piece
	 * added after the first rebuild still enters the layout but not the buffer sizes chosen then.
	 */
	public final void addSegment(final float weight, final boolean fixed) {
		if (this.weightCount < 60) {
			this.weights[this.weightCount] = weight;
			this.isFixed[this.weightCount] = fixed;
			this.weightCount++;
			this.totalWeight += weight;
			this.dirty = true;
		}
	}
	
	/**
	 * Runs the inherited draw setup, rebuilds if needed, draws this node's triangles with its
	 * texture bound, then draws children and closes the draw. A stopped node skips its own rebuild
	 * and triangles but still draws its children.
	 */
	@Override
	public final void draw(final GlRenderer glRenderer) {
		this.prepareDraw(glRenderer);
		if (!this.stopped) {
			this.rebuild();
			// Cleared after each rebuild, so later frames reuse the buffers until a setter,
			// addPoint or addSegment marks the band dirty again.
			this.dirty = false;
			if (this.primitiveCount > 0) {
				this.drawTextured(glRenderer);
				glRenderer.bindTexture(this.textureId);
				// Three indices per counted primitive.
				this.drawElements(glRenderer, GL10.GL_TRIANGLES, this.primitiveCount * 3, 0);
			}
		}
		this.drawChildren(glRenderer);
		this.endDraw(glRenderer);
	}
	
	/**
	 * taper scales the gaps' share of the loop: unflagged pieces end up with taper times their
	 * share of the total weight. 0 makes rebuild treat the band as stationary and draw every edge
	 * whole; 1 uses the weights as given.
	 */
	public final void setTaper(float taper) {
		this.taper = taper;
		this.dirty = true;
	}
	
	/**
	 * Fixes textureTileLength at 4, which sets the band's z extent and the v range of its side
	 * faces; the value is not a parameter.
	 */
	public final void setTextureTileLength() {
		this.textureTileLength = 4.0f;
		this.dirty = true;
	}
	
	/**
	 * Fixes the texture coordinate scale at 0.1, so a vertex at x 25 on the z 0 face gets u 2.5
	 * and a 10-long edge spans u 0 to 1 on its inner side face.
	 */
	public final void setUScale() {
		this.uScale = 0.1f;
		this.dirty = true;
	}
	
	/**
	 * Nothing in this class clears stopped, so from here on draw skips this node's own geometry.
	 */
	public void stop() {
		this.stopped = true;
	}
	
	/**
	 * Does nothing unless this is the first call or dirty is set. A dirty call recomputes the
	 * pattern layout, rewrites both buffers from their start, then rewinds them and raises the
	 * inherited dirty flags.
	 */
	protected final void rebuild() {
		if (!this.layoutDone) {
			// segmentLengths[i] is the edge from point i-1 to point i, with point 0's edge closing
			// from the last point; a square of side 10 gives four lengths of 10 and totalLength
			// 40.
			for (int i = 0; i < this.pointCount; ++i) {
				int prev = i - 1;
				if (i == 0) {
					prev = this.pointCount - 1;
				}
				final float prevX = this.polygonX[prev];
				final float prevY = this.polygonY[prev];
				final float curX = this.polygonX[i];
				final float curY = this.polygonY[i];
				final float dx = curX - prevX;
				final float dy = curY - prevY;
				final float length = (float)Math.sqrt(dx * dx + dy * dy);
				this.segmentLengths[i] = length;
				this.totalLength = length + this.totalLength;
			}
			// Sizes grow with pointCount plus weightCount, e.g. 4 points and 2 pieces give 192 and
			// 288; since this runs once, later points or pieces do not grow the buffers.
			this.allocateInterleavedBuffer((this.pointCount + this.weightCount) * 16 * 2);
			this.allocateIndexBuffer((this.pointCount + this.weightCount) * 16 * 3);
			this.layoutDone = true;
		}
		// Everything below reruns only after a change, so per-frame cost is zero while nothing
		// moves.
		if (this.dirty) {
			// With no pieces or a taper of 0 the whole band is drawn on every edge, and the
			// phase-driven layout is skipped.
			if (this.weightCount == 0 || this.taper == 0.0f) {
				this.stationary = true;
			}
			else {
				this.stationary = false;
				// With a total weight of 0 or less, scaledWeights keep their previous values,
				// zeros before any layout.
				if (this.totalWeight > 0.0f) {
					// Exact comparison: only a taper of exactly 1 takes the plain proportional
					// path below.
					if (this.taper != 1.0f) {
						float fixedSum = 0.0f;
						float freeSum = 0.0f;
						for (int j = 0; j < this.weightCount; ++j) {
							if (this.isFixed[j]) {
								fixedSum += this.weights[j];
							}
							else {
								freeSum += this.weights[j];
							}
						}
						// freeScale shrinks unflagged weights so their share becomes taper times
						// their original share. Example: flagged weight 1, unflagged weight 1,
						// taper 0.5 gives 0.5·1/(1+1−0.5) = 1/3, so the scaled sum is 1 + 1/3 =
						// 4/3 and the unflagged share 0.25, half its original 0.5.
						final float freeScale = this.taper * fixedSum / (fixedSum + freeSum - freeSum * this.taper);
						float scaledSum = 0.0f;
						for (int k = 0; k < this.weightCount; ++k) {
							if (this.isFixed[k]) {
								scaledSum += this.weights[k];
							}
							else {
								scaledSum += this.weights[k] * freeScale;
							}
						}
						// Scales the weights so they add up to totalLength, making each scaled
						// weight a length along the polygon. Continuing the example with
						// totalLength 40: lengthScale 30, the flagged piece 30 long, the unflagged
						// 10.
						final float lengthScale = this.totalLength / scaledSum;
						for (int l = 0; l < this.weightCount; ++l) {
							if (this.isFixed[l]) {
								this.scaledWeights[l] = this.weights[l] * lengthScale;
							}
							else {
								this.scaledWeights[l] = this.weights[l] * freeScale * lengthScale;
							}
						}
						// phaseOffset is added to the phase before wrapping when the start
						// position is found below; both layout paths set it to 0.
						this.phaseOffset = 0.0f;
					}
					else {
						// With taper 1 each piece gets its plain share: weights 1 and 3 around a
						// 40-long loop become 10 and 30.
						final float lengthScale = this.totalLength / this.totalWeight;
						for (int w = 0; w < this.weightCount; ++w) {
							this.scaledWeights[w] = this.weights[w] * lengthScale;
						}
						this.phaseOffset = 0.0f;
					}
				}
				// segmentTargets of -1 marks an edge no piece has claimed yet; sampleCounts counts
				// piece boundaries on each edge.
				for (int s = 0; s < this.pointCount; ++s) {
					this.segmentTargets[s] = -1;
					this.sampleCounts[s] = 0;
				}
				// found is an int flag used as a boolean by the search loop below.
				int found = 0;
				int segment = 0;
				float segmentStart = 0.0f;
				final float phaseSum = this.phase + this.phaseOffset;
				// Start position along the loop, in length units: phase 0.25 on a 40-long loop
				// gives 10.
				float cursor = (phaseSum - (float)Math.floor(phaseSum)) * this.totalLength;
				// Find the segment containing the starting position along the path.
				while (found == 0) {
					// Uses a half-open range per edge, so a position exactly on a corner belongs
					// to the edge that starts there: cursor 10 on a square of side 10 is found on
					// edge 1, which covers 10 up to 20.
					final float segmentLength = this.segmentLengths[segment];
					if (cursor >= segmentStart && cursor < segmentStart + segmentLength) {
						found = 1;
					}
					else {
						segmentStart += segmentLength;
						if (++segment >= this.pointCount) {
							segment -= this.pointCount;
						}
					}
				}
				// At step w the cursor is where piece w begins, so the piece ending there is
				// prevWeight, w-1, wrapping to the last piece at w 0. Because the scaled weights
				// add up to totalLength, the final step brings the cursor one full lap round to
				// close the loop. Trace: square of side 10, drawn piece A and gap B of 20 each,
				// phase 0.25: A starts at 10 on edge 1 and ends at 30, fraction 1.0 of edge 2, so
				// edges 1 and 2 are drawn and edges 3 and 0 fall in B.
				for (int w = 0; w <= this.weightCount; ++w) {
					int prevWeight = w - 1;
					if (prevWeight < 0) {
						prevWeight += this.weightCount;
					}
					// Every edge the cursor passes completely lies inside prevWeight's span, so
					// unless a boundary already claimed it, it starts in prevWeight. segmentStart
					// keeps growing past totalLength instead of wrapping, matching the cursor,
					// which never wraps either.
					while (cursor > this.segmentLengths[segment] + segmentStart) {
						if (this.segmentTargets[segment] == -1) {
							this.segmentTargets[segment] = prevWeight;
						}
						segmentStart += this.segmentLengths[segment];
						if (++segment >= this.pointCount) {
							segment = 0;
						}
					}
					if (w != this.weightCount) {
						// Position of this boundary within its edge, 0 at the edge start and 1 at
						// its end; a boundary exactly at the end gives 1.0 because the loop above
						// advances only while the cursor is strictly past the edge end.
						final float fraction = (cursor - segmentStart) / this.segmentLengths[segment];
						// segmentTargets holds the piece in force at the edge's start, which is
						// the piece ending at the edge's lowest boundary fraction. Boundaries
						// normally arrive in increasing fraction, but after the cursor laps round
						// to the starting edge a later boundary can fall before the first one
						// there (say 0.2 before 0.6), and this comparison lets it take over.
						if (this.segmentTargets[segment] == -1 || fraction < this.sampleFractions[this.segmentTargets[segment]]) {
							this.segmentTargets[segment] = prevWeight;
						}
						// sampleFractions is indexed by piece: it holds the fraction along its
						// edge where that piece ends, which the piece walk below reads as each
						// piece's end point.
						this.sampleFractions[prevWeight] = fraction;
						++this.sampleCounts[segment];
						// The next boundary lies one scaled piece length further along.
						cursor += this.scaledWeights[w];
					}
					else {
						// The starting edge is normally claimed at step 0, so this only fills in
						// an edge still unclaimed when the lap closes.
						if (this.segmentTargets[segment] != -1) {
							continue;
						}
						this.segmentTargets[segment] = prevWeight;
					}
				}
			}
			// Totals restart for the whole band; vertexBase is static, so it is shared with any
			// other instance that rebuilds.
			this.primitiveCount = 0;
			this.vertexBase = 0;
			// Edge seg runs from point seg-1 to point seg, the same edge whose length is
			// segmentLengths[seg].
			for (int seg = 0; seg < this.pointCount; ++seg) {
				// An edge is built if the band is stationary, a boundary falls on it, or it lies
				// wholly inside a flagged piece; edges wholly inside a gap produce nothing. The
				// stationary test comes first so segmentTargets, which a stationary band leaves
				// untouched, are not used as an index then.
				if (this.stationary || this.sampleCounts[seg] != 0 || this.isFixed[this.segmentTargets[seg]]) {
					int prev = seg - 1;
					if (seg == 0) {
						prev = this.pointCount - 1;
					}
					int prev2 = seg - 2;
					if (prev2 < 0) {
						prev2 += this.pointCount;
					}
					int next = seg + 1;
					if (seg == this.pointCount - 1) {
						next = 0;
					}
					// Sets the shared per-edge state that the rest of this iteration and
					// buildSegment read; prev2 and next are the points beyond each end, used to
					// miter the corners.
					TrailRenderer2.startX = this.polygonX[prev];
					TrailRenderer2.startY = this.polygonY[prev];
					TrailRenderer2.endX = this.polygonX[seg];
					TrailRenderer2.endY = this.polygonY[seg];
					TrailRenderer2.dirX = TrailRenderer2.endX - TrailRenderer2.startX;
					TrailRenderer2.dirY = TrailRenderer2.endY - TrailRenderer2.startY;
					TrailRenderer2.segLength = this.segmentLengths[seg];
					// (dirY, -dirX) divided by the length is the unit normal on the right of
					// travel: edge (0,0) to (10,0) gives (0,-1), so joinA starts at (0,-1) and
					// joinB at (10,-1) with halfWidth 1.
					TrailRenderer2.normalX = TrailRenderer2.dirY / TrailRenderer2.segLength;
					TrailRenderer2.normalY = -TrailRenderer2.dirX / TrailRenderer2.segLength;
					TrailRenderer2.joinAX = TrailRenderer2.startX + TrailRenderer2.normalX * this.halfWidth;
					TrailRenderer2.joinAY = TrailRenderer2.startY + TrailRenderer2.normalY * this.halfWidth;
					TrailRenderer2.joinBX = TrailRenderer2.endX + TrailRenderer2.normalX * this.halfWidth;
					TrailRenderer2.joinBY = TrailRenderer2.endY + TrailRenderer2.normalY * this.halfWidth;
					// Unmoved offset-line points, kept because joinA is moved before the end join
					// is solved; the end intersection is parameterized on these originals.
					final float offsetAX = TrailRenderer2.joinAX;
					final float offsetAY = TrailRenderer2.joinAY;
					final float offsetBX = TrailRenderer2.joinBX;
					final float offsetBY = TrailRenderer2.joinBY;
					// Move the start join onto the bisector of the corner with the previous segment.
					final float dirUnitX = TrailRenderer2.dirX / TrailRenderer2.segLength;
					final float dirUnitY = TrailRenderer2.dirY / TrailRenderer2.segLength;
					final float toPrevX = this.polygonX[prev2] - TrailRenderer2.startX;
					final float toPrevY = this.polygonY[prev2] - TrailRenderer2.startY;
					final float prevLength = this.segmentLengths[prev];
					final float startPivotX = TrailRenderer2.startX;
					final float startPivotY = TrailRenderer2.startY;
					// A point on the corner's bisector: half the sum of the unit vectors toward
					// the end and toward prev2. Example: start (0,0), end (10,0), prev2 (0,10)
					// gives (0.5,0.5), the line y = x meets the offset line y = -1 at (-1,-1),
					// startT is -0.1 and joinA moves out to (-1,-1). If prev2 is straight behind,
					// say (-5,0), the sum is zero, startDenom is 0 and joinA stays put.
					final float startBisectX = (dirUnitX + toPrevX / prevLength) / 2.0f + TrailRenderer2.startX;
					final float startBisectY = (toPrevY / prevLength + dirUnitY) / 2.0f + TrailRenderer2.startY;
					final float startDenom = (startBisectY - startPivotY) * (TrailRenderer2.joinBX - TrailRenderer2.joinAX) - (startBisectX - startPivotX) * (TrailRenderer2.joinBY - TrailRenderer2.joinAY);
					if (startDenom != 0.0f) {
						final float startT = ((startBisectX - startPivotX) * (TrailRenderer2.joinAY - startPivotY) - (startBisectY - startPivotY) * (TrailRenderer2.joinAX - startPivotX)) / startDenom;
						TrailRenderer2.joinAX += (TrailRenderer2.joinBX - TrailRenderer2.joinAX) * startT;
						TrailRenderer2.joinAY += (TrailRenderer2.joinBY - TrailRenderer2.joinAY) * startT;
					}
					// Move the end join onto the bisector of the corner with the next segment.
					final float backDirX = -TrailRenderer2.dirX / TrailRenderer2.segLength;
					final float backDirY = -TrailRenderer2.dirY / TrailRenderer2.segLength;
					final float toNextX = this.polygonX[next] - TrailRenderer2.endX;
					final float toNextY = this.polygonY[next] - TrailRenderer2.endY;
					final float nextLength = this.segmentLengths[next];
					final float endPivotX = TrailRenderer2.endX;
					final float endPivotY = TrailRenderer2.endY;
					// Same construction at the far corner. Example: end (10,0) and next point
					// (10,-10) give the bisector point (9.5,-0.5), the line y = x - 10 meets y =
					// -1 at (9,-1), so endT is 0.9 and joinB pulls in to (9,-1), an inner corner,
					// where the earlier example extended the band outward.
					final float endBisectX = (backDirX + toNextX / nextLength) / 2.0f + TrailRenderer2.endX;
					final float endBisectY = (toNextY / nextLength + backDirY) / 2.0f + TrailRenderer2.endY;
					final float endDenom = (endBisectY - endPivotY) * (offsetBX - offsetAX) - (endBisectX - endPivotX) * (offsetBY - offsetAY);
					if (endDenom != 0.0f) {
						final float endT = ((endBisectX - endPivotX) * (offsetAY - endPivotY) - (endBisectY - endPivotY) * (offsetAX - endPivotX)) / endDenom;
						TrailRenderer2.joinBX = offsetAX + (offsetBX - offsetAX) * endT;
						TrailRenderer2.joinBY = offsetAY + (offsetBY - offsetAY) * endT;
					}
					// If the two join lines cross inside the segment, both joins collapse to the crossing point.
					final float sx = TrailRenderer2.startX;
					final float sy = TrailRenderer2.startY;
					final float joinAX = TrailRenderer2.joinAX;
					final float joinAY = TrailRenderer2.joinAY;
					final float ex = TrailRenderer2.endX;
					final float ey = TrailRenderer2.endY;
					final float joinBX = TrailRenderer2.joinBX;
					final float joinBY = TrailRenderer2.joinBY;
					// crossT is the position along start→joinA where that line meets end→joinB.
					// Example: start (0,0), end (1,0), joinA (1,-1), joinB (0,-1): crossDenom -2,
					// crossT 0.5, so both joins move to (0.5,-0.5) and the outer edge shrinks to a
					// point.
					final float crossDenom = (joinBY - ey) * (joinAX - sx) - (joinBX - ex) * (joinAY - sy);
					boolean joinsMeet = false;
					if (crossDenom != 0.0f) {
						final float crossT = ((joinBX - ex) * (sy - ey) - (sx - ex) * (joinBY - ey)) / crossDenom;
						// Crossings at or beyond the ends of start→joinA leave the joins as
						// mitered.
						if (crossT > 0.0f && crossT < 1.0f) {
							final float meetX = sx + (joinAX - sx) * crossT;
							TrailRenderer2.joinAX = meetX;
							TrailRenderer2.joinBX = meetX;
							final float meetY = sy + (joinAY - sy) * crossT;
							TrailRenderer2.joinAY = meetY;
							TrailRenderer2.joinBY = meetY;
							joinsMeet = true;
						}
					}
					// Length of the outer edge after mitering, used as the outer face's u extent:
					// joins at (-1,-1) and (9,-1) give 10, and it is 0 when the joins met.
					TrailRenderer2.dirX = TrailRenderer2.joinBX - TrailRenderer2.joinAX;
					TrailRenderer2.dirY = TrailRenderer2.joinBY - TrailRenderer2.joinAY;
					TrailRenderer2.dirLength = (float)Math.sqrt(TrailRenderer2.dirX * TrailRenderer2.dirX + TrailRenderer2.dirY * TrailRenderer2.dirY);
					// The 16 base vertices in groups of four: 0-3 face at z 0 (start, end, joinB,
					// joinA), 4-7 inner side face, 8-11 face at z = textureTileLength, and 12-15
					// outer side face along the join edge. buildSegment and emitBasePrism
					// index into this order.
					TrailRenderer2.vertexCursor = 0;
					// Scratch cursors restart for every edge, so the scratch arrays hold one edge
					// at a time; 6400 floats give room for 800 vertices and 1200 shorts for 400
					// triangles per edge.
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					// The z 0 face maps texture in world space, u and v being x and y times
					// uScale, so neighbouring edges' faces line up; a vertex at (25,0) gets u 2.5
					// at uScale 0.1.
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					// The inner side face runs u from 0 at the start to segLength at the end and v
					// from 0 at z textureTileLength to textureTileLength at z 0, each times
					// uScale.
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.segLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.segLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.endY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					// The z textureTileLength face uses the negated world coordinates, so its
					// texture is mirrored relative to the z 0 face.
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.endX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.endY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.startY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.startX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.startY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.joinAX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.joinAY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.joinBX * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = -TrailRenderer2.joinBY * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 1.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					// The outer face's u runs from 0 at joinA to dirLength at joinB, which is why
					// buildSegment measures cut points from joinA.
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.dirLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinBY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.dirLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.joinAY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = this.textureTileLength * this.uScale;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalX;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = TrailRenderer2.normalY;
					TrailRenderer2.vertexData[TrailRenderer2.vertexCursor++] = 0.0f;
					// Index lists also restart per edge; a cursor still at 0 after the pieces
					// below means the edge produced no triangles.
					TrailRenderer2.indexCursor = 0;
					// Builds the whole edge at once when the band is stationary or no boundary
					// falls on the edge and the piece covering it is flagged.
					if (this.stationary || (this.sampleCounts[seg] == 0 && this.isFixed[this.segmentTargets[seg]])) {
						this.emitBasePrism(joinsMeet);
					}
					else {
						// Walks the pieces overlapping this edge in order, starting with the one
						// in force at its start: step k covers piece firstWeight + k, wrapping,
						// from the previous boundary to that piece's end fraction, and the last
						// step runs to 1. Example with three pieces, first piece 2 and one
						// boundary at 0.4: step 0 covers 0 to 0.4 with piece 2, step 1 covers 0.4
						// to 1 with piece 0.
						int firstWeight = this.segmentTargets[seg];
						int step = 0;
						float from = 0.0f;
						while (step <= this.sampleCounts[seg]) {
							int weight = firstWeight + step;
							if (weight >= this.weightCount) {
								weight -= this.weightCount;
							}
							float to;
							if (step == this.sampleCounts[seg]) {
								to = 1.0f;
							}
							else {
								to = this.sampleFractions[weight];
							}
							// Only flagged pieces produce geometry; the others advance from
							// without writing anything, leaving a gap.
							if (this.isFixed[weight]) {
								this.buildSegment(from, to, joinsMeet);
							}
							++step;
							from = to;
						}
					}
					// An edge without triangles, because all its pieces are gaps, is dropped: its
					// base vertices are not copied, so vertexBase does not advance.
					if (TrailRenderer2.indexCursor <= 0) {
						continue;
					}
					// vertexBase advances only after this edge's indices were written with the old
					// value, so the next edge's local index 0 maps to the vertex after this edge's
					// last. Two edges of 16 vertices each get indices from 0 and from 16; indices
					// are cast to short, so any above 32767 wrap.
					this.vertexBase += TrailRenderer2.vertexCursor / 8;
					// indexBuffer.put advances that buffer's position, so successive edges append
					// one after another, and the vertex floats go in through Native.putFloatBuffer
					// with the same cursor count.
					Native.putFloatBuffer(this.vertexBuffer, TrailRenderer2.vertexData, TrailRenderer2.vertexCursor);
					this.indexBuffer.put(TrailRenderer2.indexData, 0, TrailRenderer2.indexCursor);
					// High-water marks of per-edge scratch use, kept across all instances.
					if (TrailRenderer2.vertexCursor > TrailRenderer2.maxVertexDataLength) {
						TrailRenderer2.maxVertexDataLength = TrailRenderer2.vertexCursor;
					}
					if (TrailRenderer2.indexCursor <= TrailRenderer2.maxIndexDataLength) {
						continue;
					}
					TrailRenderer2.maxIndexDataLength = TrailRenderer2.indexCursor;
				}
			}
			// Whole-band totals read from the buffer positions before they are rewound, giving the
			// vertex and index counts of this rebuild.
			final int vertexCount = this.vertexBuffer.position() / 8;
			final int indexCount = this.indexBuffer.position();
			if (vertexCount > TrailRenderer2.maxVertexCount) {
				TrailRenderer2.maxVertexCount = vertexCount;
			}
			if (indexCount > TrailRenderer2.maxIndexCount) {
				TrailRenderer2.maxIndexCount = indexCount;
			}
			((Buffer) this.vertexBuffer).position(0);
			((Buffer) this.indexBuffer).position(0);
			// Raised last, once both buffers hold the complete band and have been rewound to
			// position 0.
			this.vertexDirty = true;
			this.indexDirty = true;
		}
	}
	
	/**
	 * Per-edge scratch shared by every instance: rebuild writes the current edge here and
	 * buildSegment reads it, so rebuilds of two instances must not run at the same time.
	 */
	private static float startX;
	private static float startY;
	private static float endX;
	private static float endY;
	private static float dirX;
	private static float dirY;
	/**
	 * Length of the current polygon edge, the divisor that makes normal and direction unit
	 * vectors.
	 */
	private static float segLength;
	private static float normalX;
	private static float normalY;
	/**
	 * Outer corners of the current edge after mitering; they become equal when the joins met.
	 */
	private static float joinAX;
	private static float joinAY;
	private static float joinBX;
	private static float joinBY;
	private static float dirLength;
	/**
	 * Number of vertices already in the node's vertex buffer during this rebuild, added to every
	 * local index; it is static although code reaches it through this.
	 */
	private static int vertexBase;
	private static int vertexCursor;
	private static int indexCursor;
	/**
	 * Holds one edge's vertices, eight floats each, before they are copied into the node's buffer.
	 */
	private static float[] vertexData = new float[6400];
	private static short[] indexData = new short[1200];
	/**
	 * Largest totals and per-edge sizes seen so far, updated at the end of each rebuild.
	 */
	private static int maxVertexCount = 0;
	private static int maxIndexCount = 0;
	private static int maxVertexDataLength = 0;
	private static int maxIndexDataLength = 0;
	/**
	 * Set by rebuild when there are no pieces or the taper is 0; setPhase reads it to avoid
	 * needless rebuilds.
	 */
	protected boolean stationary;
	/**
	 * Set by stop; draw then skips this node's own geometry.
	 */
	protected boolean stopped;
	private float halfWidth;
	/**
	 * Share factor for the gaps, 1 by default from the initializer below.
	 */
	private float taper;
	private float phaseOffset;
	/**
	 * Both the z extent of the band and the v range of its side and cap faces; 1 until
	 * setTextureTileLength sets 4.
	 */
	private float textureTileLength;
	private float uScale;
	/**
	 * Set after the first rebuild has measured the polygon and allocated buffers; nothing here
	 * resets it.
	 */
	private boolean layoutDone;
	private int textureId;
	/**
	 * Triangles in the built buffers; draw passes three times this as the index count.
	 */
	private int primitiveCount;
	protected float[] polygonX;
	protected float[] polygonY;
	/**
	 * Length of the edge ending at each point, filled once by the first rebuild.
	 */
	protected float[] segmentLengths;
	/**
	 * Index of the piece in force at each edge's start, or -1 while unclaimed during a layout.
	 */
	protected int[] segmentTargets;
	/**
	 * Number of piece boundaries falling on each edge; an edge with n boundaries is walked in n +
	 * 1 steps.
	 */
	protected int[] sampleCounts;
	protected int pointCount;
	/**
	 * Relative piece weights as given to addSegment; scaledWeights holds them converted to lengths
	 * along the loop.
	 */
	private float[] weights;
	private float[] scaledWeights;
	/**
	 * Whether each piece is built; unflagged pieces are gaps.
	 */
	protected boolean[] isFixed;
	/**
	 * Fraction along its edge where each piece ends, indexed by piece.
	 */
	protected float[] sampleFractions;
	protected int weightCount;
	/**
	 * Set by every setter and by addPoint and addSegment, cleared by draw after rebuild.
	 */
	private boolean dirty;
	/**
	 * Fraction of the loop, in 0 up to 1, where piece 0 begins.
	 */
	protected float phase;
	/**
	 * Sum of all weights, used as the divisor when taper is 1.
	 */
	private float totalWeight;
	/**
	 * Perimeter of the polygon, set once with the segment lengths.
	 */
	private float totalLength;

	{
		// Runs before the constructor body; every array holds 60 entries, matching the caps in
		// addPoint and addSegment.
		this.taper = 1.0f;
		this.phaseOffset = 0.0f;
		this.layoutDone = false;
		this.primitiveCount = 0;
		this.polygonX = new float[60];
		this.polygonY = new float[60];
		this.segmentLengths = new float[60];
		this.segmentTargets = new int[60];
		this.sampleCounts = new int[60];
		this.pointCount = 0;
		this.weights = new float[60];
		this.scaledWeights = new float[60];
		this.isFixed = new boolean[60];
		this.sampleFractions = new float[60];
		this.weightCount = 0;
		this.phase = 0.0f;
		this.totalWeight = 0.0f;
		this.totalLength = 0.0f;
	}
}
