package com.mironia.SpaceOut;

import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;

/**
 * Holds the fade state of one sprite: its alpha, fade rate, full alpha and target alpha.
 */
public final class SpaceEntity {
	private FadeAnimator owner;

	protected boolean active;

	protected boolean isCollider;

	protected SceneNode sprite;

	protected float alpha, fadeRate;

	protected float fullAlpha, targetAlpha;

	protected SpaceEntity(FadeAnimator owner, SceneNode sprite) {
		this.owner = owner;
		this.sprite = sprite;
	}

	/**
	 * Throws ClassCastException unless sprite is a SegmentCollider.
	 */
	protected final SegmentCollider getSprite() {
		return (SegmentCollider) sprite;
	}
}
