package com.mironia.Z3DLib.render;

import java.util.Comparator;

/**
 * Stable merge sort for render commands. Equal commands keep their submission order, and the
 * scratch array is kept from frame to frame instead of being allocated per sort.
 */
final class CommandSorter {
	/**
	 * Grows to the largest items array seen and never shrinks.
	 */
	private RenderCommand[] scratch = new RenderCommand[0];

	static void sort(RenderCommand[] items, int from, int to, Comparator comparator,
			CommandSorter sorter) {
		// Sized to the whole array rather than to - from, because the merge copies each element to
		// the same index in scratch.
		if (sorter.scratch.length < items.length) {
			sorter.scratch = new RenderCommand[items.length];
		}
		mergeSort(items, sorter.scratch, from, to, comparator);
	}

	private static void mergeSort(RenderCommand[] items, RenderCommand[] scratch, int from,
			int to, Comparator comparator) {
		if (to - from < 2) {
			return;
		}
		// The unsigned shift keeps the midpoint correct even if from + to overflows int.
		int middle = (from + to) >>> 1;
		mergeSort(items, scratch, from, middle, comparator);
		mergeSort(items, scratch, middle, to, comparator);
		// Already in order: nothing to merge.
		if (comparator.compare(items[middle - 1], items[middle]) <= 0) {
			return;
		}
		// Only this range is copied, so scratch outside it may hold entries from earlier sorts.
		System.arraycopy(items, from, scratch, from, to - from);
		int left = from;
		int right = middle;
		for (int i = from; i < to; i++) {
			// Ties take the left run first, which keeps the sort stable.
			if (right >= to || (left < middle && comparator.compare(scratch[left], scratch[right]) <= 0)) {
				items[i] = scratch[left++];
			} else {
				items[i] = scratch[right++];
			}
		}
	}
}
