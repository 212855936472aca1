package com.mironia.Z3DLib;

import android.opengl.Matrix;
import android.util.FloatMath;

/**
 * Fixed-size 3D vector over a float array at an offset, so several vectors can share one backing
 * array. Pooled instances all share one static buffer, so they and the pool itself are not
 * thread-safe.
 */
public final class Vec3 {
    /** the float values of this object */
    public float[] values;
    public int offset;
    
    /** unit vector along the X-axis (read only!) */
    public static final Vec3 UNIT_X = new Vec3(1, 0, 0);
    /** unit vector along the Y-axis (read only!) */
    public static final Vec3 UNIT_Y = new Vec3(0, 1, 0);
    /** unit vector along the Z-axis (read only!) */
    public static final Vec3 UNIT_Z = new Vec3(0, 0, 1);
    
    /* These are used to manage objects which come and go frequently on a per-frame basis */
    private static int poolCapacity = 1;
    /**
     * The pool starts with one entry and doubles on demand; a pooled vector's storage is a slice
     * of poolData, which growPool reallocates.
     */
    private static Vec3[] pool = new Vec3[poolCapacity];
    /**
     * Stack of free slot indices: entries below poolTop are in use, entries from poolTop upward
     * are free. release pushes an index back, so release order need not match obtain order.
     */
    private static int[] poolIndices = new int[poolCapacity];
    private static float[] poolData;
    private static int poolTop;
    
    /** scratch storage for translations*/
    private static float[] scratch;
    
    /* Initialize the pool. */
    static {
        for (int i = 0; i < poolCapacity; ++i) {
            pool[i] = new Vec3((byte) 0);
            poolIndices[i] = i;
        }
        poolData = new float[poolCapacity * 3];
        poolTop = 0;
        // Eight floats, shared by the transform methods: 0..3 hold the input point with w = 1, and
        // 4..7 receive the result, so input and output never overlap.
        scratch = new float[8];
    }
    
    /**
     * returns an unused Vec3 from the memory pool */
    public static Vec3 obtain() {
        // Grows before reading pool[poolIndices[poolTop]], which would otherwise index past the
        // end.
        if (poolTop >= Vec3.poolCapacity) {
            growPool();
        }
        Vec3 rval = pool[poolIndices[poolTop]];
        // Points at the current poolData; if a later growPool replaces the buffer it repoints this
        // vector to the copy.
        rval.values = poolData;
        rval.poolIndex = poolIndices[poolTop++];
        // Slot i owns floats 3i..3i+2 of poolData, e.g. slot 5 covers 15..17.
        rval.offset = rval.poolIndex * 3;
        
        return rval;
    }
    
    /**
     * Populates a Vec3 from the pool with the specified values.*/
    public static Vec3 obtain(float x, float y, float z) {
        Vec3 rval = obtain();
        rval.set(x, y, z);
        
        return rval;
    }

    /**
     * Populates a Vec3 from the pool with the values copied from source.*/
    public static
    Vec3 obtainCopy(Vec3 source) {
        Vec3 rval = obtain();
        rval.copyFrom(source);
        
        return rval;
    }
    
    /**
     * Returns a Vec3 that wraps the given Array *without* copying.*/
    public static Vec3 obtainWrapping(float[] data) {
        // Takes a pool slot but no poolData storage; the vector reads and writes the caller's
        // array directly from index 0.
        if (poolTop >= Vec3.poolCapacity) {
            growPool();
        }
        Vec3 rval = pool[poolIndices[poolTop]];
        rval.values = data;
        rval.offset = 0;
        // poolIndex is set, so release() still returns the slot to the pool.
        rval.poolIndex = poolIndices[poolTop++];
        
        return rval;
    }
    
    /**
     * Normalizes a vector in place.*/
    public static
    void normalizeArray(float[] vec, int offset) {
        // A zero-length vector is left unchanged rather than divided by zero.
        float len = (float) Math.sqrt(
                (vec[offset + 0] * vec[offset + 0]) +
                (vec[offset + 1] * vec[offset + 1]) +
                (vec[offset + 2] * vec[offset + 2]));
        if (len != 0) {
            vec[offset    ] /= len;
            vec[offset + 1] /= len;
            vec[offset + 2] /= len;
        }
    }
    
    /* doubles the pool size, up to a maximum of 256 entries */
    private static
    void growPool() {
        // Capacities run 1, 2, 4 ... 256; asking for a 257th live vector throws.
        int newSize = poolCapacity * 2;
        if (newSize > 256) {
            throw new RuntimeException("Attempt to extend Vec3 storage beyond 256. Runaway allocations?");
        }
        Vec3[] biggerPool = new Vec3[newSize];
        int[] biggerIndices = new int[newSize];
        float[] biggerData = new float[newSize * 3];
        
        System.arraycopy(pool, 0, biggerPool, 0, pool.length);
        System.arraycopy(poolIndices, 0, biggerIndices, 0, poolIndices.length);
        System.arraycopy(poolData, 0, biggerData, 0, poolData.length);
        
        // set up any existing pooled objects to point to the new buffer
        for (int i = 0; i < poolCapacity; ++i) {
            // Only vectors currently on poolData are moved; wrapping vectors keep their caller's
            // array. The copy above carries their values, so outstanding vectors keep their
            // contents.
            if (biggerPool[i].values == poolData) {
                biggerPool[i].values = biggerData;
            }
        }
        
        // New slots start with identity indices, so free entries above the old capacity map to new
        // objects.
        for (int i = poolCapacity; i < newSize; ++i) {
            biggerPool[i] = new Vec3((byte) 0);
            biggerIndices[i] = i;
        }
        
        pool = biggerPool;
        poolIndices = biggerIndices;
        poolData = biggerData;
        poolCapacity = newSize;
    }

    /** index of this point in the pool if we are obtained but not wrapping*/
    private int poolIndex;

    /** creates a new zero vector */
    public
    Vec3() {
        values = new float[3];
        offset = 0;
        // -1 marks a vector that did not come from the pool, so release() leaves it alone.
        poolIndex = -1;
    }
    
    /** Used to construct the pool entries; their storage is assigned when obtained */
    private
    Vec3(byte unused) {
    }
    
    /** creates a new <code>Vec3</code> object with the given data */
    public
    Vec3(float v1, float v2, float v3) {
        values = new float[3];
        offset = 0;
        poolIndex = -1;
        values[0] = v1;
        values[1] = v2;
        values[2] = v3;
    }

    /** set x and y components of this vector */
    public final
    Vec3 setXY (float x, float y) {
        values[offset] = x;
        values[offset + 1] = y;
        
        return this;
    }

    /** set component "i" (0-3) */
    public final
    Vec3 setComponent(int i, float f) {
        // Valid i is 0..2 for three components; with a non-zero offset, 3 reaches the neighbouring
        // vector's floats.
        values[offset + i] = f;
        return this;
    }

    /** transform this point in-place by the specified matrix */
    public final
    Vec3 transform(Matrix4 mat) {
        scratch[0] = values[offset];
        scratch[1] = values[offset + 1];
        scratch[2] = values[offset + 2];
        scratch[3] = 1;
        // Treats this vector as a point (w = 1), so translation applies. The result's w in
        // scratch[7] is discarded, with no divide by w.
        Matrix.multiplyMV(scratch, 4, mat.values, mat.offset, scratch, 0);
        values[offset] = scratch[4];
        values[offset + 1] = scratch[5];
        values[offset + 2] = scratch[6];
        return this;
    }

    /** transform the given point by the specified matrix and store the result in this one*/
    public final
    Vec3 transformFrom(Matrix4 mat, Vec3 that) {
        scratch[0] = that.values[that.offset];
        scratch[1] = that.values[that.offset + 1];
        scratch[2] = that.values[that.offset + 2];
        scratch[3] = 1;
        // Reading from scratch lets that be this vector without its input being overwritten
        // mid-multiply.
        Matrix.multiplyMV(scratch, 4, mat.values, mat.offset, scratch, 0);
        values[offset] = scratch[4];
        values[offset + 1] = scratch[5];
        values[offset + 2] = scratch[6];
        return this;
    }

    /** adds the given 2D vector to this one*/
    public final
    Vec3 addXY(Vector2 v) {
        values[offset] += v.values[v.offset];
        values[offset + 1] += v.values[v.offset + 1];
        return this;
    }

    /** multiply the xy components  of the given vector by a scalar and set this vector to it */
    public final
    Vec3 setAxis(Vector2 v, float scale) {
        values[offset] = v.values[v.offset   ] * scale;
        values[offset + 1] = v.values[v.offset + 1] * scale;
        // z is cleared, so the result lies in the XY plane.
        values[offset + 2] = 0;
        return this;
    }

    /** scale the given source Vec3 and set the result to this Vec3 */
    public final
    Vec3 setScaled(Vec3 other, float scale) {
        values[offset] = other.values[other.offset] * scale;
        values[offset + 1] = other.values[other.offset + 1] * scale;
        values[offset + 2] = other.values[other.offset + 2] * scale;
        return this;
    }

    /** takes the cross product of a and b and stores the result in this vector */
    public final
    Vec3 setCross(Vec3 a, Vec3 b) {
        values[offset] = a.values[a.offset + 1]*b.values[b.offset + 2] - a.values[a.offset + 2]*b.values[b.offset + 1];
        // Second cross component written as -ax*bz + az*bx, equal to az*bx - ax*bz.
        values[offset + 1] =-a.values[a.offset + 0]*b.values[b.offset + 2] + a.values[a.offset + 2]*b.values[b.offset + 0];
        values[offset + 2] = a.values[a.offset + 0]*b.values[b.offset + 1] - a.values[a.offset + 1]*b.values[b.offset + 0];
        return this;
    }

    public final
    Vec3 translate(float x, float y, float z) {
        values[offset] += x;
        values[offset + 1] += y;
        values[offset + 2] += z;
        return this;
    }
    
    /**
     * transform the given point by the specified matrix and store the result in this one. Returns this vector for
     * chaining */
    public final
    Vec3 transformInto(Matrix4 mat, Vec3 that) {
        scratch[0] = that.values[that.offset];
        scratch[1] = that.values[that.offset + 1];
        scratch[2] = that.values[that.offset + 2];
        scratch[3] = 1;
        // Writes x, y and z; w goes to the fourth float only when the vector wraps an array with
        // room for it (pooled and constructed vectors hold three floats each).
        Matrix.multiplyMV(scratch, 4, mat.values, mat.offset, scratch, 0);
        values[offset] = scratch[4];
        values[offset + 1] = scratch[5];
        values[offset + 2] = scratch[6];
        if (values != poolData && values.length > offset + 3) {
            values[offset + 3] = scratch[7];
        }
        return this;
    }

    
    /** subtracts the given 2D vector from this one*/
    public final
    Vec3 subtractXY(Vector2 v) {
        values[offset] -= v.values[v.offset];
        values[offset + 1] -= v.values[v.offset + 1];
        return this;
    }

    /**
     * Linearly interpolates the x and y values between this Vec3 and the given vector.*/
    public final
    Vec3 lerpXY(Vector2 other, float lerp) {
        float complement = 1.0f - lerp;
        values[offset] = (values[offset] * complement) + (other.values[other.offset] * lerp);
        values[offset + 1] = (values[offset + 1] * complement) + (other.values[other.offset + 1] * lerp);
        // Lerps z toward 0, treating the 2D vector's z as 0.
        values[offset + 2] = values[offset + 2] * complement;
        return this;
    }

    /**
     * set this vector to the normalized values of the given vector
     */
    public final
    Vec3 setNormalized(Vec3 other) {
        // If other has zero length, this vector keeps its previous values.
        float len = other.length();
        if (len != 0) {
            values[offset] = other.values[other.offset] / len;
            values[offset + 1] = other.values[other.offset + 1] / len;
            values[offset + 2] = other.values[other.offset + 2] / len;
        }
        return this;
    }

    /**
     * Linearly interpolates x, y, and z between this Vec3 and the given vector.*/
    public final
    Vec3 moveToward(Vec3 other, float lerp) {
        float complement = 1.0f - lerp;
        values[offset] = (values[offset] * complement) + (other.values[other.offset] * lerp);
        values[offset + 1] = (values[offset + 1] * complement) + (other.values[other.offset + 1] * lerp);
        values[offset + 2] = (values[offset + 2] * complement) + (other.values[other.offset + 2] * lerp);
        return this;
    }

    /**
     * set this vector to the difference between a and b
     */
    public final
    Vec3 setDifference(Vec3 a, Vec3 b) {
        values[offset] = a.values[a.offset] - b.values[b.offset];
        values[offset + 1] = a.values[a.offset + 1] - b.values[b.offset + 1];
        values[offset + 2] = a.values[a.offset + 2] - b.values[b.offset + 2];
        return this;
    }

    /**
     * Opts this Vec3 back into the memory pool. Don't call this until you're done with the object! */
    public final
    void release() {
        /* Wrapping vectors (or things that otherwise didn't come from the pool)
         * shouldn't go back in the pool.
         */
        if (poolIndex != -1) {
            // Assumes LIFO-compatible accounting: each obtained vector must be released exactly
            // once. A second release pushes its index again and corrupts the free stack.
            poolIndices[--poolTop] = poolIndex;
        }
    }


    public final
    float dot(Vec3 other) {
        return (values[offset + 0] * other.values[other.offset + 0]) +
                (values[offset + 1] * other.values[other.offset + 1]) +
                (values[offset + 2] * other.values[other.offset + 2]);
    }

    public final
    float distanceToPlane(Vec3 a, Vec3 b) {
        // Equals b·(this - a): the signed distance of this from a along b when b is unit length.
        return b.dot(this) - b.dot(a);
    }

    /** normalizes this point in-place and returns it for chaining */
    public final
    Vec3 normalize() {
        float l = length();
        if (l != 0) {
            values[offset    ] /= l;
            values[offset + 1] /= l;
            values[offset + 2] /= l;
        }
        return this;
    }

    /** set this vector to the given coordinates */
    public final
    Vec3 set(float x, float y, float z) {
        values[offset] = x;
        values[offset + 1] = y;
        values[offset + 2] = z;
        
        return this;
    }

    /** set this vector to the x/y components of the given 2D vector and 0 for z*/
    public final
    Vec3 setXY(Vector2 xy) {
        values[offset] = xy.values[xy.offset];
        values[offset + 1] = xy.values[xy.offset + 1];
        values[offset + 2] = 0;
        return this;
    }

    /** @return the euclidean length of this vector */
    public final
    float length() {
        return FloatMath.sqrt((values[offset + 0] * values[offset + 0] + values[offset + 1] * values[offset + 1] + values[offset + 2] * values[offset + 2]));
    }
    
    /**
     * @return the angle between this vector and the given one in degrees */
    public final
    float angleDegrees(Vec3 other) {
        // 57.29578 converts radians to degrees (180/pi). acos of a value just above 1 from
        // rounding yields NaN, as does a zero-length vector.
        return (float)Math.acos(this.dot(other) / (this.length() * other.length())) * 57.29578f;
    }

    /**
     * takes the squared Euclidean distance of this vector to an axis-aligned box defined by the given
     * parameters.
	 * @return the squared distance.
     */
    public final
    float distanceToBox(Vec3 boxMinimums, Vec3 boxMaximums) {
        // Only axes where the point lies outside the box contribute; a point inside gives 0. For
        // example (3, 0, 0) against box [0, 1] on each axis gives 4.
        float dist = 0f, tmp;
        for (int i = 0; i < 3; ++i) {
            if (values[offset + i] < boxMinimums.values[boxMinimums.offset + i]) {
                tmp = (values[offset + i] - boxMinimums.values[boxMinimums.offset + i]);
                dist += tmp * tmp;
            } else if (values[offset + i] > boxMaximums.values[boxMaximums.offset + i]) {
                tmp = (values[offset + i] - boxMaximums.values[boxMaximums.offset + i]);
                dist += tmp * tmp;
            }
        }
        return dist;
    }


    /** @return the x axis of this point*/
    public final
    float getX() {
        return values[offset];
    }

    /** adds the given vector to this vector*/
    public final
    Vec3 add(Vec3 vector) {
        values[offset] += vector.values[vector.offset];
        values[offset + 1] += vector.values[vector.offset + 1];
        values[offset + 2] += vector.values[vector.offset + 2];
        return this;
    }

    /** @return y axis of this point*/
    public final
    float getY() {
        return values[offset + 1];
    }

    /** subtracts the given vector from this vector*/
    public final
    Vec3 subtract(Vec3 vector) {
        values[offset] -= vector.values[vector.offset];
        values[offset + 1] -= vector.values[vector.offset + 1];
        values[offset + 2] -= vector.values[vector.offset + 2];
        return this;
    }

    /** @return z axis of this point*/
    public final
    float getZ() {
        return values[offset + 2];
    }

    /** set this vector to the negation of another*/
    public final
    Vec3 setNegated(Vec3 that) {
        values[offset] = -that.values[that.offset];
        values[offset + 1] = -that.values[that.offset + 1];
        values[offset + 2] = -that.values[that.offset + 2];
        return this;
    }

    /** @return w axis of this vector */
    public final
    float getW() {
        // Reads a fourth float past z; valid only if the backing array holds one, as after
        // transformInto on a vector wrapping four floats.
        return values[offset + 3];
    }

    /** copies data from another vector */
    public final
    Vec3 copyFrom(Vec3 other) {
        values[this.offset] = other.values[other.offset];
        values[this.offset + 1] = other.values[other.offset + 1];
        values[this.offset + 2] = other.values[other.offset + 2];
        return this;
    }

    /** multiplies each component of this vector by this scalar and returns it for chaining */
    public final
    Vec3 scale(float f) {
        values[offset    ] *= f;
        values[offset + 1] *= f;
        values[offset + 2] *= f;
        return this;
    }

    @Override
    public final
    String toString() {
        return "(" + getX() + ", " + getY() + ", " + getZ() + ")";
    }
}
