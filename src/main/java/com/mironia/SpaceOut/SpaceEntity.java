package com.mironia.SpaceOut;

import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;

/**
 * Holds position, velocity and state flags for one entity and its sprite.
 */
public final class SpaceEntity {
	private FadeAnimator scene;

	protected boolean active;

	protected boolean dead;

	protected SceneNode sprite;

	protected float velX, velY;

	protected float posX, posY;

	protected SpaceEntity(FadeAnimator scene, SceneNode sprite) {
		this.scene = scene;
		this.sprite = sprite;
	}

	/**
	 * Throws ClassCastException unless sprite is a SegmentCollider.
	 */
	protected final SegmentCollider getSprite() {
		return (SegmentCollider) sprite;
	}
}
