/*
 * Bucket-chain link of IntHashMap that holds one int key, its value and the next link.
 */
package com.mironia.Z3DLib;

public final class IntHashEntry {
	protected int key;

	protected int value;

	protected IntHashEntry next;

	private IntHashMap intHashMap;
	
	protected IntHashEntry(IntHashMap intHashMap) {
		this.intHashMap = intHashMap;
	}
}
