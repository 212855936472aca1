package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

public final class FlippableSprite extends SceneNode {
	private boolean flipped;

	public FlippableSprite() {
		this.flipped = true;
	}

	public FlippableSprite(SceneNode parent) {
		super(parent);
		this.flipped = false;
	}

	@Override
	public final void draw(GlRenderer theRenderer) {
		if (this.visible) {
			prepareDraw(theRenderer);
			if (this.flipped) {
				theRenderer.pushMode(1);
				drawChildren(theRenderer);
				theRenderer.popMode();
			} else {
				theRenderer.pushMode(0);
				drawChildren(theRenderer);
				theRenderer.popMode();
			}
			endDraw(theRenderer);
		}
	}
}
