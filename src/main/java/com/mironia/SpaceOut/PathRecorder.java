package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;

/**
 * Fixed-capacity store of recorded samples, one slot per index; the cursor never passes the last
 * slot, so a full recorder overwrites its final entry.
 */
public final class PathRecorder
{
	private float[] xs;
	private float[] ys;
	private long[] times;
	private boolean[] flagA;
	private boolean[] flagB;
	private boolean[] flagC;
	private boolean[] flagD;
	private int index;
	private int maxIndex;
	
	public PathRecorder(int capacity)
	{
		this.xs = new float[capacity];
		this.ys = new float[capacity];
		this.times = new long[capacity];
		this.flagA = new boolean[capacity];
		this.flagB = new boolean[capacity];
		this.flagC = new boolean[capacity];
		this.flagD = new boolean[capacity];
	}
	
	public final void reset()
	{
		// Clamped to the last slot when the arrays are empty, in which case index becomes -1 and
		// any later access throws.
		this.index = 0;
		if (this.index >= this.times.length)
			this.index = (this.times.length - 1);
		this.maxIndex = 0;
	}
	
	public final void applyPosition(Vec3 destination)
	{
		destination.set(this.xs[this.index], this.ys[this.index], 0.0F);
	}
	
	public final void record(Vec3 position, long time, boolean flagA, boolean flagB, boolean flagC, boolean flagD)
	{
		this.xs[this.index] = position.getX();
		this.ys[this.index] = position.getY();
		this.times[this.index] = time;
		this.flagA[this.index] = flagA;
		this.flagB[this.index] = flagB;
		this.flagC[this.index] = flagC;
		this.flagD[this.index] = flagD;
		// maxIndex marks the highest slot ever written, which isAtEnd compares against during
		// playback.
		if (this.index > this.maxIndex)
			this.maxIndex = this.index;
		advance();
	}
	
	public final void advance()
	{
		// Saturates at the last slot instead of wrapping, so playback halts on the final sample.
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
		// The first sample has no predecessor, so a fixed 40 is reported instead of a time
		// difference.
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
	
	public final boolean getFlagA()
	{
		return this.flagA[this.index];
	}
	
	public final boolean getFlagB()
	{
		return this.flagB[this.index];
	}
	
	public final boolean getFlagC()
	{
		return this.flagC[this.index];
	}
	
	public final boolean getFlagD()
	{
		return this.flagD[this.index];
	}
}
