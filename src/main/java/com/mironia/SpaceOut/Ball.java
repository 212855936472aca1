package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.scene.SceneNode;

/**
 * Per-ball state for a LevelScreen; node, respawnEffect and respawnMarker must be set before reset is
 * called.
 */
public final class Ball {
	protected SceneNode node;
	protected float boostTimer, respawnTimer;
	protected SceneNode respawnEffect;
	protected int power;
	protected float outTime;
	protected boolean superBounce;
	private LevelScreen level;
	protected Vector2 position, velocity;
	protected boolean active, outside;
	protected Vector2 anchor;
	protected int attachedGroup;
	protected Vector2 respawnPoint;
	protected boolean canRespawn;
	protected SceneNode respawnMarker;

	protected Ball(LevelScreen l) {
		level = l;
		position = new Vector2();
		velocity = new Vector2();
		active = false;
		outside = false;
		anchor = new Vector2();
		attachedGroup = -1;
		respawnPoint = new Vector2();
		canRespawn = false;
	}

	/**
	 * Leaves position, velocity, anchor and active as they are. The node's visibility follows
	 * active, so set active before calling this.
	 */
	protected final void reset() {
		node.setSize(1);
		node.setVisible(active);
		canRespawn = false;
		respawnEffect.setVisible(false);
		respawnMarker.setVisible(false);
		respawnTimer = 0;
		// power is 5 while the level's pullTimer is above zero, otherwise 1.
		power = 1;
		if (level.pullTimer > 0)
			power = 5;
	}
}
