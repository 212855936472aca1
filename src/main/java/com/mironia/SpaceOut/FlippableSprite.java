/*
 * A scene node whose draw wraps its children in renderer mode 1 when built with no parent and in
 * mode 0 when built with a parent, and draws nothing while invisible.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

public final class FlippableSprite extends SceneNode {
	private boolean lit;

	public FlippableSprite() {
		this.lit = true;
	}

	public FlippableSprite(SceneNode parent) {
		super(parent);
		this.lit = false;
	}

	@Override
	public final void draw(GlRenderer theRenderer) {
		if (this.visible) {
			// Each branch pops the mode it pushed before endDraw, keeping the renderer's mode
			// stack balanced.
			prepareDraw(theRenderer);
			if (this.lit) {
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
