/*
 * Holds a 2D float vector as two entries of a float array at offset, backed either by its own
 * array or by a slot of a static pool. obtain pops a free slot, with the pool starting at one slot
 * and doubling up to 256 on demand; of is obtain plus set, and release pushes the slot back, using
 * the same free-index stack scheme as Matrix4. Arithmetic writes in place and returns this for
 * chaining. Several methods read only the first two components of a Vec3, and transform runs the
 * point through a Matrix4 using a shared static scratch array.
 */
package com.mironia.Z3DLib;

import android.opengl.Matrix;
import android.util.FloatMath;

public final class Vector2
{
    private static Vector2 unitX;
    public static final Vector2 unitY = new Vector2(0, 1);
    private static int poolCapacity;
    private static Vector2[] pool;
    private static int[] freeIndices;
    private static float[] storage;
    private static int poolTop;
    /**
     * Holds the input point in entries 0 to 3 and the multiplyMV result in 4 to 7, since
     * multiplyMV must not write over its input; being static, it is shared by every Vector2.
     */
    private static float[] scratch;
    public float[] values;
    public int offset;
    private int poolIndex;

    static
    {
        unitX = new Vector2(1, 0);
        poolCapacity = 1;
        pool = new Vector2[poolCapacity];
        freeIndices = new int[poolCapacity];
        for (int i = 0; i < poolCapacity; i++)
        {
            pool[i] = new Vector2((byte) 0);
            freeIndices[i] = i;
        }
        storage = new float[poolCapacity * 2];
        poolTop = 0;
        scratch = new float[8];
    }

    public Vector2()
    {
        this.values = new float[2];
        this.offset = 0;
        this.poolIndex = -1;
    }

    private Vector2(byte ignored)
    {
    }

    public Vector2(float xVal, float yVal)
    {
        this.values = new float[2];
        this.offset = 0;
        this.poolIndex = -1;
        this.values[0] = xVal;
        this.values[1] = yVal;
    }

    /**
     * Growth happens inline here: capacity goes 1, 2, 4, up to 256, and the doubling past 256
     * throws. Slot i gives offset i*2. Contents are not cleared, and the caller must release
     * exactly once.
     */
    public static Vector2 obtain()
    {
        if (poolTop >= poolCapacity)
        {
            int newCapacity = poolCapacity * 2;
            if (newCapacity > 256)
            {
                throw new RuntimeException("Attempt to extend Vec2 storage beyond 256. Runaway allocations?");
            }
            Vector2[] newPool = new Vector2[newCapacity];
            int[] newFreeIndices = new int[newCapacity];
            float[] newStorage = new float[newCapacity * 2];
            System.arraycopy(pool, 0, newPool, 0, pool.length);
            System.arraycopy(freeIndices, 0, newFreeIndices, 0, freeIndices.length);
            System.arraycopy(storage, 0, newStorage, 0, storage.length);
            for (int i = 0; i < poolCapacity; i++)
            {
                // Entries never handed out still have null values and fail this check, so only
                // vectors on the old storage are repointed.
                if (newPool[i].values == storage)
                {
                    newPool[i].values = newStorage;
                }
            }
            for (int i = poolCapacity; i < newCapacity; i++)
            {
                newPool[i] = new Vector2((byte) 0);
                newFreeIndices[i] = i;
            }
            pool = newPool;
            freeIndices = newFreeIndices;
            storage = newStorage;
            poolCapacity = newCapacity;
        }
        Vector2 result = pool[freeIndices[poolTop]];
        result.values = storage;
        result.poolIndex = freeIndices[poolTop];
        poolTop += 1;
        result.offset = result.poolIndex * 2;
        return result;
    }

    /**
     * Returns a pooled vector, so it needs a matching release.
     */
    public static Vector2 of(float x, float y)
    {
        Vector2 result = obtain();
        result.set(x, y);
        return result;
    }

    /**
     * index must be 0 or 1; on a pooled vector, index 2 would read the next slot's x.
     */
    public final float component(int index)
    {
        return this.values[(this.offset + index)];
    }

    public final float dot(Vector2 other)
    {
        return this.values[this.offset] * other.values[other.offset] + this.values[(this.offset + 1)] * other.values[(1 + other.offset)];
    }

    public final Vector2 scale(float factor)
    {
        this.values[this.offset] *= factor;
        this.values[(this.offset + 1)] *= factor;
        return this;
    }

    /**
     * Treats the point as (x, y, 0, 1), so the matrix's translation applies; the resulting z and w
     * are dropped without dividing by w.
     */
    public final Vector2 transform(Matrix4 matrix)
    {
        scratch[0] = this.values[this.offset];
        scratch[1] = this.values[(this.offset + 1)];
        scratch[2] = 0.0F;
        scratch[3] = 1.0F;
        Matrix.multiplyMV(scratch, 4, matrix.values, matrix.offset, scratch, 0);
        this.values[this.offset] = scratch[4];
        this.values[(this.offset + 1)] = scratch[5];
        return this;
    }

    /**
     * Reads other fully into scratch before writing, so this and other may be the same vector.
     */
    public final Vector2 transformFrom(Matrix4 matrix, Vector2 other)
    {
        scratch[0] = other.values[other.offset];
        scratch[1] = other.values[(other.offset + 1)];
        scratch[2] = 0.0F;
        scratch[3] = 1.0F;
        Matrix.multiplyMV(scratch, 4, matrix.values, matrix.offset, scratch, 0);
        this.values[this.offset] = scratch[4];
        this.values[(this.offset + 1)] = scratch[5];
        return this;
    }

    public final Vector2 setScaledFrom(Vector2 other, float scalar)
    {
        this.values[this.offset] = (other.values[other.offset] * scalar);
        this.values[(this.offset + 1)] = (other.values[(other.offset + 1)] * scalar);
        return this;
    }

    public final Vector2 setSum(Vector2 lhs, Vector2 rhs)
    {
        this.values[this.offset] = (lhs.values[lhs.offset] + rhs.values[rhs.offset]);
        this.values[(this.offset + 1)] = (lhs.values[(lhs.offset + 1)] + rhs.values[(rhs.offset + 1)]);
        return this;
    }

    /**
     * Adds only the x and y of rhs; its third component is ignored.
     */
    public final Vector2 setSum(Vector2 lhs, Vec3 rhs)
    {
        this.values[this.offset] = (lhs.values[lhs.offset] + rhs.values[rhs.offset]);
        this.values[(this.offset + 1)] = (lhs.values[(lhs.offset + 1)] + rhs.values[(rhs.offset + 1)]);
        return this;
    }

    /**
     * t 0 gives lhs and t 1 gives rhs; t outside 0 to 1 extrapolates.
     */
    public final Vector2 lerpFrom(Vector2 lhs, Vector2 rhs, float t)
    {
        float oneMinusT = 1.0F - t;
        this.values[this.offset] = (lhs.values[lhs.offset] * oneMinusT + rhs.values[rhs.offset] * t);
        this.values[(this.offset + 1)] = (lhs.values[(lhs.offset + 1)] * oneMinusT + rhs.values[(rhs.offset + 1)] * t);
        return this;
    }

    /**
     * Stores other minus vec, using only the x and y of vec.
     */
    public final Vector2 setDifference(Vector2 other, Vec3 vec)
    {
        this.values[this.offset] = (other.values[other.offset] - vec.values[vec.offset]);
        this.values[(this.offset + 1)] = (other.values[(other.offset + 1)] - vec.values[(vec.offset + 1)]);
        return this;
    }

    public final Vector2 setFrom(Vec3 vec)
    {
        this.values[this.offset] = vec.values[vec.offset];
        this.values[(this.offset + 1)] = vec.values[(vec.offset + 1)];
        return this;
    }

    public final Vector2 setScaledFrom(Vec3 vec, float scalar)
    {
        this.values[this.offset] = (vec.values[vec.offset] * scalar);
        this.values[(this.offset + 1)] = (vec.values[(vec.offset + 1)] * scalar);
        return this;
    }

    /**
     * Stores lhs minus rhs, where lhs is the Vec3.
     */
    public final Vector2 setDifferenceFrom(Vec3 lhs, Vector2 rhs)
    {
        this.values[this.offset] = (lhs.values[lhs.offset] - rhs.values[rhs.offset]);
        this.values[(this.offset + 1)] = (lhs.values[(lhs.offset + 1)] - rhs.values[(rhs.offset + 1)]);
        return this;
    }

    /**
     * Returns the unsigned angle in degrees from acos of the normalized dot product: (1,0) and
     * (0,1) give acos(0) = 90. A zero-length vector makes the ratio 0/0 and the result NaN.
     */
    public final float angleTo(Vector2 other)
    {
        float dotProduct = dot(other);
        float lengthProduct = length() * other.length();
        return 57.29578F * (float)Math.acos(dotProduct / lengthProduct);
    }

    public final Vector2 add(float dx, float dy)
    {
        this.values[this.offset] += dx;
        this.values[(this.offset + 1)] += dy;
        return this;
    }

    /**
     * Example: moving from (0,0) toward (10,4) with t 0.25 gives (2.5,1).
     */
    public final Vector2 moveToward(Vector2 other, float t)
    {
        float oneMinusT = 1.0F - t;
        this.values[this.offset] = (this.values[this.offset] * oneMinusT + other.values[other.offset] * t);
        this.values[(this.offset + 1)] = (this.values[(this.offset + 1)] * oneMinusT + other.values[(other.offset + 1)] * t);
        return this;
    }

    public final Vector2 setDifferenceOf(Vector2 lhs, Vector2 rhs)
    {
        this.values[this.offset] = (lhs.values[lhs.offset] - rhs.values[rhs.offset]);
        this.values[(this.offset + 1)] = (lhs.values[(lhs.offset + 1)] - rhs.values[(rhs.offset + 1)]);
        return this;
    }

    /**
     * No-op for poolIndex -1. A pooled vector must be released exactly once and not used
     * afterwards, since the next obtain may hand its slot to another caller.
     */
    public final void release()
    {
        if (this.poolIndex != -1)
        {
            freeIndices[(--poolTop)] = poolIndex;
        }
    }

    /**
     * Adds squared gaps only on axes where the point lies outside [min, max], so a point inside
     * the box returns 0. Example: (5,1) against the box (0,0)-(3,2) gives 2 squared = 4 from x and
     * 0 from y.
     */
    public final float squaredDistanceToBox(Vector2 min, Vector2 max)
    {
        float distance = 0.0f;
        for (int i = 0; i < 2; i++)
        {
            if (this.values[(offset + i)] < min.values[(min.offset + i)])
            {
                float diff = this.values[(offset + i)] - min.values[(min.offset + i)];
                distance += diff * diff;
            }
            else if (this.values[(offset + i)] > max.values[(max.offset + i)])
            {
                float diff = this.values[(offset + i)] - max.values[(max.offset + i)];
                distance += diff * diff;
            }
        }
        return distance;
    }

    /**
     * A zero vector is left as is rather than dividing by zero.
     */
    public final Vector2 normalize()
    {
        float length = length();
        if (length != 0.0F)
        {
            this.values[this.offset] /= length;
            this.values[(this.offset + 1)] /= length;
        }
        return this;
    }

    public final Vector2 set(float xVal, float yVal)
    {
        this.values[this.offset] = xVal;
        this.values[(this.offset + 1)] = yVal;
        return this;
    }

    public final Vector2 addVector(Vector2 other)
    {
        this.values[this.offset] += other.values[other.offset];
        this.values[(this.offset + 1)] += other.values[(other.offset + 1)];
        return this;
    }

    public final float length()
    {
        return FloatMath.sqrt(this.values[this.offset] * this.values[this.offset] + this.values[(this.offset + 1)] * this.values[(this.offset + 1)]);
    }

    public final Vector2 subtract(Vector2 other)
    {
        this.values[this.offset] -= other.values[other.offset];
        this.values[(this.offset + 1)] -= other.values[(other.offset + 1)];
        return this;
    }

    /**
     * Orders vectors the same way as length, without the square root.
     */
    public final float lengthSquared()
    {
        return this.values[this.offset] * this.values[this.offset] + this.values[(this.offset + 1)] * this.values[(this.offset + 1)];
    }

    public final Vector2 copyFrom(Vector2 other)
    {
        this.values[this.offset] = other.values[other.offset];
        this.values[(1 + this.offset)] = other.values[(other.offset + 1)];
        return this;
    }

    public final Vector2 negate()
    {
        this.values[this.offset] *= -1.0F;
        this.values[(this.offset + 1)] *= -1.0F;
        return this;
    }

    public final float getX()
    {
        return this.values[this.offset];
    }

    public final float getY()
    {
        return this.values[(this.offset + 1)];
    }

    @Override
    public final String toString()
    {
        return "(" + getX() + ", " + getY() + ")";
    }

}
