package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.scene.SceneNode;

/**
 * Per-ball state for a LevelScreen; tint, flashEffect and glowEffect must be set before reset is
 * called.
 */
public final class Ball {
	protected SceneNode tint;
	protected float speed, fade;
	protected SceneNode flashEffect;
	protected int stepCount;
	protected float alpha;
	protected boolean paused;
	private LevelScreen level;
	protected Vector2 position, velocity;
	protected boolean active, visible;
	protected Vector2 direction;
	protected int state;
	protected Vector2 offset;
	protected boolean hit;
	protected SceneNode glowEffect;

	protected Ball(LevelScreen l) {
		level = l;
		position = new Vector2();
		velocity = new Vector2();
		active = false;
		visible = false;
		direction = new Vector2();
		state = -1;
		offset = new Vector2();
		hit = false;
	}

	protected final void reset() {
		tint.setSize(1);
		tint.setVisible(active);
		hit = false;
		flashEffect.setVisible(false);
		glowEffect.setVisible(false);
		fade = 0;
		// stepCount is 5 while the level's pullTimer is above zero, otherwise 1.
		stepCount = 1;
		if (level.pullTimer > 0)
			stepCount = 5;
	}
}
