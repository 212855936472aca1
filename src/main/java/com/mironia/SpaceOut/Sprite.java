package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;

public final class Sprite
{
	protected float duration;
	protected float time;
	protected float rate;
	protected float progress;
	protected Vector2 axis;
	protected int type;
	protected int[] children;
	protected int next;
	protected float startRate;
	protected float peakRate;
	protected float endRate;
	protected float rampUp;
	protected float rampDown;
	protected int group;
	protected boolean running;
	protected boolean eased;
	protected boolean enable;
	protected float min;
	protected boolean paused;
	protected float max;
	protected int autoStart;
	protected String message;
	private LevelScreen owner;
	
	/**
	 * Only the axis and the state flags get initial values; geometry, children and message are left
	 * for the caller to fill in.
	 */
	protected Sprite(LevelScreen screen)
	{
		this.owner = screen;
		this.axis = new Vector2();
		this.eased = false;
		this.enable = false;
		this.min = 0.0F;
		this.paused = false;
		this.max = 0.0F;
		this.autoStart = 0;
	}
}
