/*
 * Packs the pair into one int with the smaller value in the high 16 bits, so (a,b) and (b,a) share
 * a key, and its low 7 bits pick one of 128 buckets. All buckets live in the flat keys and values
 * arrays at a stride of bucketCapacity, and bucketSizes counts the used slots in each bucket.
 */
package com.mironia.Z3DLib.scene;

/**
 *  以两个整数（与顺序无关）组合为键的整型哈希表，每个桶的容量固定。
 */
public final class IntPairMap {
    private SphereMesh source;
    private int[] keys;
    private int[] values;
    private int[] bucketSizes;
    private int mask;
    private int bucketCapacity;

    protected IntPairMap(SphereMesh owner) {
        this.source = owner;
        this.keys = new int[796];
        this.values = new int[796];
        this.bucketSizes = new int[128];
        this.mask = 127;
        // 796 / 128 gives 6 slots per bucket, so 768 slots are used.
        this.bucketCapacity = this.keys.length / this.bucketSizes.length;
        this.clear();
    }

    protected final int find(int first, int second) {
        // Example: find(5,3) builds key 0x00030005, which lands in bucket 5.
        int key = first < second ? first << 16 | second : second << 16 | first;
        int bucket = this.mask & key;
        int index = bucket * this.bucketCapacity;

        for(int end = index + this.bucketSizes[bucket]; index < end; ++index) {
            if(this.keys[index] == key) {
                return this.values[index];
            }
        }

        return -1;
    }

    /**
     * Only the counts are reset; old entries stay in the arrays but are no longer scanned.
     */
    protected final void clear() {
        for(int i = 0; i < this.bucketSizes.length; ++i) {
            this.bucketSizes[i] = 0;
        }

    }

    /**
     * No duplicate check. A put into a full bucket first doubles every bucket's slots.
     */
    protected final void put(int first, int second, int value) {
        int key = first < second ? first << 16 | second : second << 16 | first;
        int bucket = this.mask & key;
        if(this.bucketSizes[bucket] == this.bucketCapacity) {
            int[] newKeys = new int[this.keys.length * 2];
            int[] newValues = new int[this.values.length * 2];

            for(int i = 0; i < this.bucketSizes.length; ++i) {
                // Each bucket's used entries move to its doubled offset; bucket 2 moves from slot
                // 12 to slot 24 when capacity goes from 6 to 12.
                System.arraycopy(this.keys, i * this.bucketCapacity, newKeys, i * this.bucketCapacity * 2, this.bucketSizes[i]);
                System.arraycopy(this.values, i * this.bucketCapacity, newValues, i * this.bucketCapacity * 2, this.bucketSizes[i]);
            }

            this.keys = newKeys;
            this.values = newValues;
            this.bucketCapacity *= 2;
        }

        int slot = bucket * this.bucketCapacity + this.bucketSizes[bucket];
        this.keys[slot] = key;
        this.values[slot] = value;
        ++this.bucketSizes[bucket];
    }
}
