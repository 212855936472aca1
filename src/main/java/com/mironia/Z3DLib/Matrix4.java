/*
 * Holds a 4x4 float matrix as sixteen entries of a float array starting at offset, in column-major
 * order: entries 12 to 14 hold translation, and toString prints values[i], values[i+4],
 * values[i+8] and values[i+12] as row i. Temporary matrices come from a static pool, where obtain
 * and wrap pop an instance off a free-index stack and release pushes it back. Instances from
 * obtain share one storage array, sixteen floats per slot. Every mutator writes in place and
 * returns this so calls chain; products go through android.opengl.Matrix, while axis rotation,
 * translation, scaling and inversion are handed to Native.
 */
package com.mironia.Z3DLib;

import android.opengl.Matrix;

public final class Matrix4
{
    /**
     * Built once in the static block and copied in by setIdentity.
     */
    private static final float[] identity;
    private static int poolCapacity;
    private static Matrix4[] pool;
    /**
     * Works as a stack over pool slots: positions below poolTop hold slots now handed out, and
     * positions from poolTop up hold free ones. In storage, slot i owns floats i*16 to i*16+15.
     */
    private static int[] freeIndices;
    private static float[] storage;
    private static int poolTop;
    private static float[] scratchMatrix;
    private static float[] scratchVector;
    private static float[] scratchMatrix2;
    public float[] values;
    public int offset;
    /**
     * Is -1 for matrices built with a public constructor, which makes release a no-op; for pool
     * entries it is the slot taken at the last obtain or wrap.
     */
    private int poolIndex;

    static
    {
        identity = new float[16];
        poolCapacity = 16;
        pool = new Matrix4[poolCapacity];
        freeIndices = new int[poolCapacity];
        for (int i = 0; i < poolCapacity; i++)
        {
            // Pool entries come from the private constructor, so values stays null until obtain or
            // wrap assigns it.
            pool[i] = new Matrix4((byte) 0);
            freeIndices[i] = i;
        }
        storage = new float[poolCapacity * 16];
        poolTop = 0;
        for (int i = 0; i < 16; i++)
        {
            identity[i] = 0.0F;
        }
        // diagonal entries
        for (int k = 0; k < 16; k += 5)
        {
            identity[k] = 1.0F;
        }
        scratchMatrix = new float[16];
        scratchVector = new float[12];
        scratchMatrix2 = new float[16];
    }

    public Matrix4()
    {
        this.values = new float[16];
        this.offset = 0;
        this.poolIndex = -1;
    }

    private Matrix4(byte ignored)
    {
    }

    public Matrix4(float[] values, int offset)
    {
        this.values = values;
        this.offset = offset;
        this.poolIndex = -1;
    }

    /**
     * Grows the pool first when every slot is out, then pops the next free slot. Example: slot 3
     * gives offset 48, so the matrix occupies storage[48..63]. The floats are not cleared and
     * still hold whatever that slot last contained, and the caller must call release exactly once.
     */
    public static Matrix4 obtain()
    {
        if (poolTop >= poolCapacity)
        {
            growPool();
        }
        Matrix4 result = pool[freeIndices[poolTop]];
        result.values = storage;
        result.poolIndex = freeIndices[poolTop];
        poolTop += 1;
        result.offset = result.poolIndex * 16;
        return result;
    }

    /**
     * Takes a pool slot like obtain but points values at the caller's array at offset 0, so the
     * slot's floats in storage go unused; the instance must still be released to return the slot.
     */
    public static Matrix4 wrap(float[] existingArray)
    {
        if (poolTop >= poolCapacity)
        {
            growPool();
        }
        Matrix4 result = pool[freeIndices[poolTop]];
        result.values = existingArray;
        result.offset = 0;
        result.poolIndex = freeIndices[poolTop];
        poolTop += 1;
        return result;
    }

    /**
     * Capacity doubles 16, 32, 64, 128, 256; the next doubling would reach 512 and throws, so at
     * most 256 pooled matrices can be out at once.
     */
    private static void growPool()
    {
        int newCapacity = poolCapacity * 2;
        if (newCapacity > 256)
        {
            throw new RuntimeException("Attempt to extend Mat4 storage beyond 256. Runaway allocations?");
        }
        Matrix4[] newPool = new Matrix4[newCapacity];
        int[] newFreeIndices = new int[newCapacity];
        float[] newStorage = new float[newCapacity * 16];
        System.arraycopy(pool, 0, newPool, 0, pool.length);
        System.arraycopy(freeIndices, 0, newFreeIndices, 0, freeIndices.length);
        // Copying storage keeps the contents of matrices still in use, and their offsets stay
        // valid because slot indices do not change.
        System.arraycopy(storage, 0, newStorage, 0, storage.length);
        for (int i = 0; i < poolCapacity; i++)
        {
            // Only entries pointing at the old storage are repointed, so wrapped entries keep the
            // caller's array. Any reference held directly to the old storage array stops seeing
            // updates after growth.
            if (newPool[i].values == storage)
            {
                newPool[i].values = newStorage;
            }
        }
        for (int i = poolCapacity; i < newCapacity; i++)
        {
            newPool[i] = new Matrix4((byte) 0);
            newFreeIndices[i] = i;
        }
        pool = newPool;
        freeIndices = newFreeIndices;
        storage = newStorage;
        poolCapacity = newCapacity;
    }

    /**
     * Overwrites all sixteen entries with a rotation about the z axis. Example: 90 degrees gives
     * sin 1 and cos about 0, which maps (1,0) to (0,1). Nothing of the previous contents survives.
     */
    public final Matrix4 rotate(float angleDegrees)
    {
        this.values[this.offset + 3] = 0.0F;
        this.values[this.offset + 7] = 0.0F;
        this.values[this.offset + 11] = 0.0F;
        this.values[this.offset + 12] = 0.0F;
        this.values[this.offset + 13] = 0.0F;
        this.values[this.offset + 14] = 0.0F;
        this.values[this.offset + 15] = 1.0F;
        // 0.017453292 is pi/180, converting degrees to radians.
        float radians = 0.017453292F * angleDegrees;
        float sinValue = (float)Math.sin(radians);
        float cosValue = (float)Math.cos(radians);
        this.values[this.offset + 0] = cosValue;
        this.values[this.offset + 5] = cosValue;
        this.values[this.offset + 1] = sinValue;
        this.values[this.offset + 4] = -sinValue;
        this.values[this.offset + 2] = 0.0F;
        this.values[this.offset + 6] = 0.0F;
        this.values[this.offset + 8] = 0.0F;
        this.values[this.offset + 9] = 0.0F;
        this.values[this.offset + 10] = 1.0F;
        return this;
    }

    /**
     * Writes only the upper-left 3x3 block. Entries 3, 7, 11 and 12 to 15 keep their old values,
     * so translation survives, and a fresh matrix needs setIdentity first.
     */
    public final Matrix4 setScale(float scaleX, float scaleY, float scaleZ)
    {
        this.values[this.offset] = scaleX;
        this.values[this.offset + 1] = 0.0F;
        this.values[this.offset + 2] = 0.0F;
        this.values[this.offset + 4] = 0.0F;
        this.values[this.offset + 5] = scaleY;
        this.values[this.offset + 6] = 0.0F;
        this.values[this.offset + 8] = 0.0F;
        this.values[this.offset + 9] = 0.0F;
        this.values[this.offset + 10] = scaleZ;
        return this;
    }

    public final Matrix4 rotate(float angleDegrees, float axisX, float axisY, float axisZ)
    {
        Native.jniMat4Rotate(this.values, this.offset, angleDegrees, axisX, axisY, axisZ);
        return this;
    }

    /**
     * Equal bounds on any axis are rejected because each pair's difference becomes a divisor.
     * Example: left 0, right 100 gives entry 0 = 0.02 and entry 12 = -1, so x 0 maps to -1 and x
     * 100 maps to 1.
     */
    public final Matrix4 setOrtho(float left, float right, float bottom, float top, float near, float far)
    {
        if (left == right)
        {
            throw new IllegalArgumentException("left == right");
        }
        if (bottom == top)
        {
            throw new IllegalArgumentException("bottom == top");
        }
        if (near == far)
        {
            throw new IllegalArgumentException("near == far");
        }
        float invWidth = 1.0F / (right - left);
        float invHeight = 1.0F / (top - bottom);
        float invDepth = 1.0F / (far - near);
        this.values[this.offset + 0] = (invWidth * 2.0F);
        this.values[this.offset + 5] = (invHeight * 2.0F);
        this.values[this.offset + 10] = (-2.0F * invDepth);
        this.values[this.offset + 12] = (invWidth * -(right + left));
        this.values[this.offset + 13] = (invHeight * -(top + bottom));
        this.values[this.offset + 14] = (invDepth * -(far + near));
        this.values[this.offset + 15] = 1.0F;
        this.values[this.offset + 1] = 0.0F;
        this.values[this.offset + 2] = 0.0F;
        this.values[this.offset + 3] = 0.0F;
        this.values[this.offset + 4] = 0.0F;
        this.values[this.offset + 6] = 0.0F;
        this.values[this.offset + 7] = 0.0F;
        this.values[this.offset + 8] = 0.0F;
        this.values[this.offset + 9] = 0.0F;
        this.values[this.offset + 11] = 0.0F;
        return this;
    }

    /**
     * Stores lhs times rhs. multiplyMM leaves the result undefined if it overlaps either input, so
     * this must not share its sixteen floats with lhs or rhs; multiplyBy covers the in-place case.
     */
    public final Matrix4 multiplyOf(Matrix4 lhs, Matrix4 rhs)
    {
        Matrix.multiplyMM(this.values, this.offset, lhs.values, lhs.offset, rhs.values, rhs.offset);
        return this;
    }

    /**
     * Copies sourceMatrix first, then passes the negated components of vec to Native, leaving the
     * source unchanged.
     */
    public final Matrix4 translateFrom(Matrix4 sourceMatrix, Vec3 vec)
    {
        System.arraycopy(sourceMatrix.values, sourceMatrix.offset, this.values, this.offset, 16);
        Native.jniMat4Translate(this.values, this.offset, -vec.values[vec.offset],
                -vec.values[(1 + vec.offset)], -vec.values[(vec.offset + 2)]);
        return this;
    }

    public final Matrix4 translate(Vec3 vec)
    {
        Native.jniMat4Translate(this.values, this.offset, vec.values[vec.offset],
                vec.values[(vec.offset + 1)], vec.values[(vec.offset + 2)]);
        return this;
    }

    /**
     * Stores front, up and right as the first three rows (indices 0/4/8, 1/5/9, 2/6/10), so
     * multiplying a vector yields its dot products with front, up and right. Translation is
     * cleared and the bottom row is set to 0,0,0,1.
     */
    public final Matrix4 setBasis(Vec3 front, Vec3 up, Vec3 right)
    {
        this.values[this.offset] = front.values[front.offset];
        this.values[(this.offset + 4)] = front.values[(front.offset + 1)];
        this.values[(this.offset + 8)] = front.values[(front.offset + 2)];
        this.values[(this.offset + 12)] = 0.0F;
        this.values[(this.offset + 1)] = up.values[up.offset];
        this.values[(this.offset + 5)] = up.values[(up.offset + 1)];
        this.values[(this.offset + 9)] = up.values[(up.offset + 2)];
        this.values[(this.offset + 13)] = 0.0F;
        this.values[(this.offset + 2)] = right.values[right.offset];
        this.values[(this.offset + 6)] = right.values[(right.offset + 1)];
        this.values[(this.offset + 10)] = right.values[(right.offset + 2)];
        this.values[(this.offset + 14)] = 0.0F;
        this.values[(this.offset + 3)] = 0.0F;
        this.values[(this.offset + 7)] = 0.0F;
        this.values[(this.offset + 11)] = 0.0F;
        this.values[(this.offset + 15)] = 1.0F;
        return this;
    }

    /**
     * Copies other before inverting, so other itself is left as is; returns false when Native
     * reports 0.
     */
    public final boolean setInverseOf(Matrix4 other)
    {
        setFrom(other);
        return Native.jniMat4Invert(this.values, this.offset) != 0;
    }

    public final Matrix4 scale(float scaleX, float scaleY, float scaleZ)
    {
        Native.jniMat4Scale(this.values, this.offset, scaleX, scaleY, scaleZ);
        return this;
    }

    /**
     * near and far must be positive and distinct. Entry 11 = -1 with entry 15 = 0 makes w equal -z
     * for the perspective divide. Example with near 1, far 10: entry 10 = -11/9 and entry 14 =
     * -20/9, so z = -1 maps to -1 and z = -10 maps to 90/9 / 10 = 1 after the divide.
     */
    public final Matrix4 setFrustum(float left, float right, float bottom, float top, float near, float far)
    {
        if (left == right)
        {
            throw new IllegalArgumentException("left == right");
        }
        if (top == bottom)
        {
            throw new IllegalArgumentException("top == bottom");
        }
        if (near == far)
        {
            throw new IllegalArgumentException("near == far");
        }
        if (near <= 0.0F)
        {
            throw new IllegalArgumentException("near <= 0.0f");
        }
        if (far <= 0.0F)
        {
            throw new IllegalArgumentException("far <= 0.0f");
        }
        float invWidth = 1.0F / (right - left);
        float invHeight = 1.0F / (top - bottom);
        float invDepth = 1.0F / (near - far);
        this.values[this.offset + 0] = (near * invWidth * 2.0F);
        this.values[this.offset + 5] = (near * invHeight * 2.0F);
        this.values[this.offset + 8] = (invWidth * (right + left));
        this.values[this.offset + 9] = (invHeight * (top + bottom));
        this.values[this.offset + 10] = ((far + near) * invDepth);
        this.values[this.offset + 14] = (invDepth * (far * near) * 2.0F);
        this.values[this.offset + 11] = -1.0F;
        this.values[this.offset + 1] = 0.0F;
        this.values[this.offset + 2] = 0.0F;
        this.values[this.offset + 3] = 0.0F;
        this.values[this.offset + 4] = 0.0F;
        this.values[this.offset + 6] = 0.0F;
        this.values[this.offset + 7] = 0.0F;
        this.values[this.offset + 12] = 0.0F;
        this.values[this.offset + 13] = 0.0F;
        this.values[this.offset + 15] = 0.0F;
        return this;
    }

    /**
     * Copies sourceMatrix, then applies a scale of 5 on each axis through Native.
     */
    public final Matrix4 copyScaledFrom(Matrix4 sourceMatrix)
    {
        System.arraycopy(sourceMatrix.values, sourceMatrix.offset, this.values, this.offset, 16);
        Native.jniMat4Scale(this.values, this.offset, 5.0F, 5.0F, 5.0F);
        return this;
    }

    public final Matrix4 translateNegative(Vec3 translation)
    {
        Native.jniMat4Translate(this.values, this.offset, -translation.values[translation.offset],
                -translation.values[(1 + translation.offset)], -translation.values[(translation.offset + 2)]);
        return this;
    }

    /**
     * source must hold at least 16 floats from index 0, taken as already column-major.
     */
    public final Matrix4 copyFrom(float[] source)
    {
        System.arraycopy(source, 0, this.values, this.offset, 16);
        return this;
    }

    /**
     * Pushes this slot back at the new top of the free stack. Release order does not matter,
     * because each release rewrites the position that re-enters the free region. Each pooled
     * instance must be released exactly once, though: a second release pushes its index twice, so
     * two later obtain calls would share one slot.
     */
    public final void release()
    {
        if (this.poolIndex != -1)
        {
            freeIndices[(--poolTop)] = poolIndex;
        }
    }

    /**
     * Zeroes entries 12 to 14, the translation column, leaving rotation and scale untouched.
     */
    public final Matrix4 clearTranslation()
    {
        this.values[(this.offset + 12)] = 0.0F;
        this.values[(this.offset + 13)] = 0.0F;
        this.values[(this.offset + 14)] = 0.0F;
        return this;
    }

    public final Matrix4 translateBy(float x, float y, float z)
    {
        Native.jniMat4Translate(this.values, this.offset, x, y, z);
        return this;
    }

    /**
     * Right-multiplies, so this becomes this times other. The product goes to a pooled temporary
     * and is copied back because multiplyMM must not write over its inputs. The obtain call can
     * grow the pool and throws if 256 slots are already out.
     */
    public final Matrix4 multiplyBy(Matrix4 other)
    {
        Matrix4 temp = obtain();
        Matrix.multiplyMM(temp.values, temp.offset, this.values, this.offset, other.values, other.offset);
        System.arraycopy(temp.values, temp.offset, this.values, this.offset, 16);
        temp.release();
        return this;
    }

    public final Matrix4 setFrom(Matrix4 other)
    {
        System.arraycopy(other.values, other.offset, this.values, this.offset, 16);
        return this;
    }

    public final boolean invertInPlace()
    {
        return Native.jniMat4Invert(this.values, this.offset) != 0;
    }

    public final Matrix4 setIdentity()
    {
        System.arraycopy(identity, 0, this.values, this.offset, 16);
        return this;
    }

    @Override
    public final String toString()
    {
        return "(" + this.values[(this.offset + 0)] + ", " + this.values[(this.offset + 4)] + ", "
                + this.values[(this.offset + 8)] + ", " + this.values[(this.offset + 12)] + ")\n(" + this.values[(this.offset + 1)] + ", "
                + this.values[(this.offset + 5)] + ", " + this.values[(this.offset + 9)] + ", " + this.values[(this.offset + 13)] + ")\n("
                + this.values[(this.offset + 2)] + ", " + this.values[(this.offset + 6)] + ", " + this.values[(this.offset + 10)] + ", "
                + this.values[(this.offset + 14)] + ")\n(" + this.values[(this.offset + 3)] + ", " + this.values[(this.offset + 7)] + ", "
                + this.values[(this.offset + 11)] + ", " + this.values[(this.offset + 15)] + ")";
    }

}
