package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;

public final class Sprite
{
	protected float width;
	protected float height;
	protected float radius;
	protected float speed;
	protected Vector2 offset;
	protected int index;
	protected int[] points;
	protected int count;
	protected float posX;
	protected float posY;
	protected float velX;
	protected float velY;
	protected float angle;
	protected int stage;
	protected boolean active;
	protected boolean hit;
	protected boolean done;
	protected float timer;
	protected boolean paused;
	protected float spin;
	protected int frames;
	protected String label;
	private LevelScreen owner;
	
	/**
	 * Only the offset and the state flags get initial values; geometry, points and label are left
	 * for the caller to fill in.
	 */
	protected Sprite(LevelScreen screen)
	{
		this.owner = screen;
		this.offset = new Vector2();
		this.hit = false;
		this.done = false;
		this.timer = 0.0F;
		this.paused = false;
		this.spin = 0.0F;
		this.frames = 0;
	}
}
