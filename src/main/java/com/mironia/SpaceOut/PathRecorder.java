/*
 * Keeps a fixed-capacity log of per-step gravity x and y, timestamps and four input flags in
 * parallel arrays, all addressed by one cursor. record stores its values at the cursor, raises
 * maxIndex if needed and moves the cursor on. The getters and applyGravity read back whatever slot
 * the cursor points at, and isAtEnd compares the cursor with the highest slot written. reset
 * rewinds the cursor and clears maxIndex.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;

public final class PathRecorder
{
	private float[] xs;
	private float[] ys;
	private long[] times;
	private boolean[] touchHeld;
	private boolean[] tapped;
	private boolean[] powerupFired;
	private boolean[] shaken;
	private int index;
	/**
	 * Highest slot written so far: after three records it is 2, and isAtEnd is true once the
	 * cursor reaches that slot.
	 */
	private int maxIndex;
	
	public PathRecorder(int capacity)
	{
		this.xs = new float[capacity];
		this.ys = new float[capacity];
		this.times = new long[capacity];
		this.touchHeld = new boolean[capacity];
		this.tapped = new boolean[capacity];
		this.powerupFired = new boolean[capacity];
		this.shaken = new boolean[capacity];
	}
	
	public final void reset()
	{
		this.index = 0;
		// This only fires for capacity 0, where it leaves the cursor at -1.
		if (this.index >= this.times.length)
			this.index = (this.times.length - 1);
		this.maxIndex = 0;
	}
	
	public final void applyGravity(Vec3 destination)
	{
		destination.set(this.xs[this.index], this.ys[this.index], 0.0F);
	}
	
	public final void record(Vec3 gravity, long time, boolean touchHeld, boolean tapped, boolean powerupFired, boolean shaken)
	{
		this.xs[this.index] = gravity.getX();
		this.ys[this.index] = gravity.getY();
		this.times[this.index] = time;
		this.touchHeld[this.index] = touchHeld;
		this.tapped[this.index] = tapped;
		this.powerupFired[this.index] = powerupFired;
		this.shaken[this.index] = shaken;
		if (this.index > this.maxIndex)
			this.maxIndex = this.index;
		advance();
	}
	
	public final void advance()
	{
		// The cursor sticks at the last slot once the arrays are full. With capacity 4, a fifth
		// and every later record keep overwriting slot 3 instead of throwing.
		this.index = (1 + this.index);
		if (this.index >= this.times.length)
			this.index = (-1 + this.times.length);
	}
	
	public final int getIndex()
	{
		return this.index;
	}
	
	public final boolean isAtEnd()
	{
		return this.index == this.maxIndex;
	}
	
	public final int getElapsed()
	{
		long elapsed;
		// Slot 0 has no earlier timestamp to subtract, so it reports 40. Otherwise the result is
		// the gap to the previous slot: times 1000 and 1033 give 33, truncated to int.
		if (this.index <= 0)
			elapsed = 40L;
		else
			elapsed = this.times[this.index] - this.times[-1 + this.index];
		return (int)elapsed;
	}
	
	public final long getTime()
	{
		return this.times[this.index];
	}
	
	public final boolean getTouchHeld()
	{
		return this.touchHeld[this.index];
	}
	
	public final boolean getTapped()
	{
		return this.tapped[this.index];
	}
	
	public final boolean getPowerupFired()
	{
		return this.powerupFired[this.index];
	}
	
	public final boolean getShaken()
	{
		return this.shaken[this.index];
	}
}
