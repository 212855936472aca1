/*
 * Maps int keys to int values using 2^n singly linked buckets. Every lookup mixes the key's bits
 * with the same shifts, then masks the result to pick a bucket. put overwrites an existing key or
 * prepends a new entry, and nothing removes entries or resizes the table.
 */
package com.mironia.Z3DLib;

public final class IntHashMap {
	private IntHashEntry[] buckets;
	private int size;
	private int mask;

	public IntHashMap(int bucketCount) {
		// bucketCount is an exponent: a value of 4 gives 16 buckets and a mask of 15.
		int size = 1 << bucketCount;

		this.mask = size - 1;
		this.buckets = new IntHashEntry[size];
		this.size = 0;
	}

	public final void put(int key, int value) {
		int index = key;
		index ^= index >>> 20;
		index ^= index >>> 12;
		index = index ^ index >>> 7 ^ index >>> 4;
		index = index & mask;

		IntHashEntry bucket = buckets[index];

		for (; bucket != null; bucket = bucket.next) {
			if (bucket.key == key) {
				bucket.value = value;
				return;
			}
		}

		bucket = new IntHashEntry(this);

		bucket.key = key;
		bucket.value = value;
		bucket.next = buckets[index];
		buckets[index] = bucket;

		size++;
	}

	public final boolean containsKey(final int key) {
		int index = key;
		index ^= index >>> 20;
		index ^= index >>> 12;
		index = index ^ index >>> 7 ^ index >>> 4;
		index = index & mask;

		IntHashEntry bucket = buckets[index];

		for (; bucket != null; bucket = bucket.next) {
			if (bucket.key == key) {
				return true;
			}

		}

		return false;
	}

	public final int[] keys() {
		// size counts distinct keys, so the array is filled exactly, in bucket order and then
		// chain order.
		int[] keys = new int[size];

		int keyIndex = 0;
		for (int i = 0; i < buckets.length; i++) {
			IntHashEntry bucket = buckets[i];
			while (bucket != null) {
				keys[keyIndex] = bucket.key;
				bucket = bucket.next;
				keyIndex++;
			}
		}

		return keys;
	}

	public final int get(int key) {
		int index = key;
		index ^= index >>> 20;
		index ^= index >>> 12;
		index = index ^ index >>> 7 ^ index >>> 4;
		index = index & mask;

		IntHashEntry bucket = buckets[index];

		for (; bucket != null; bucket = bucket.next) {
			if (bucket.key == key)
				return bucket.value;
		}

		// A missing key yields -1, which cannot be told apart from a stored -1; containsKey
		// settles that case.
		return -1;
	}
}
