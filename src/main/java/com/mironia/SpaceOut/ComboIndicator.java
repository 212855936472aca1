/*
 * Shows a combo level as a row of up to four copies of one sprite. setLevel maps a combo value to
 * level 0–4 through levelFor, shows the first `level` sprites, shifts the origin, and plays a
 * sound when the level changes. draw pulses and spins every sprite while the level is 4.
 */
package com.mironia.SpaceOut;

import android.content.Context;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.ImageSprite;
import com.mironia.Z3DLib.scene.SceneNode;

public final class ComboIndicator extends SceneNode {
	private static final int LEVELS = 4;

	private int level = 0;
	private SceneNode[] levelNodes = new SceneNode[LEVELS];
	private static boolean levelLocked = false;

	public ComboIndicator(Context context) {
		ImageSprite levelSprite = new ImageSprite(context, BlockIds.comboLevel);
		levelSprite.setSize(1.0f);

		for (int i = 0; i < LEVELS; i++) {
			levelNodes[i] = levelSprite.copy();
			levelNodes[i].setVisible(false);

			// Places the sprites one unit apart around zero, at x = -1.5, -0.5, 0.5 and 1.5 for i
			// = 0..3.
			levelNodes[i].setPosition((i - LEVELS / 2) * 1.0f + 0.5f, 0.0f);
			addChild(levelNodes[i]);
		}
	}

	public static int levelFor(float combo) {
		if (combo <= 0) {
			return 0;
		} else if (combo <= 20 || levelLocked) {
			return 1;
		} else if (combo <= 40) {
			return 2;
		} else if (combo <= 80) {
			return 3;
		} else {
			return 4;
		}
	}

	protected static void setLevelLocked(boolean value) {
		levelLocked = value;
	}

	public void setLevel(float combo, boolean playSound) {
		for (int i = 0; i < LEVELS; i++) {
			levelNodes[i].setVisible(false);
		}

		int oldLevel = level;

		this.level = levelFor(combo);

		// Each deeper level shows one more sprite and moves the origin half a unit further right,
		// from -1.5 at level 1 to 0 at level 4.
		if (level != 0) {
			levelNodes[0].setVisible(true);
			setOriginXY(-1.5f, 0.0f);

			if (level != 1) {
				levelNodes[1].setVisible(true);
				setOriginXY(-1.0f, 0.0f);

				if (level != 2) {
					levelNodes[2].setVisible(true);
					setOriginXY(-0.5f, 0.0f);

					if (level != 3) {
						levelNodes[3].setVisible(true);
						setOriginXY(0.0f, 0.0f);
					}
				}
			}
		}

		if (playSound && oldLevel != level) {
			if (SpaceOut.soundPlayer != null) {
				if (level < 4) {
					SpaceOut.soundPlayer.playSound(SoundIds.combo);
				} else {
					SpaceOut.soundPlayer.playSound(SoundIds.combo_max);
				}
			}
		}
	}

	@Override
	public void draw(GlRenderer renderer) {
		prepareDraw(renderer);

		float scale = 1.0f;

		float angle = 0;

		// Scale rises from 1 to 1.125 and back each second (250 ms into a second it is 1.0625),
		// and rotation makes one full turn every 5 seconds.
		if (level == 4) {
			long time = System.currentTimeMillis();
			float percent = time % 1000 / 1000.0f;
			if (percent < 0.5f) {
				scale = 1.0f + percent * 0.25f;
			} else {
				scale = 1.0f + (1.0f - percent) * 0.25f;
			}
			angle = time % 5000;
			angle = angle / 5000.0f * 360.0f;
		}

		// This runs every frame, so below level 4 the sizes return to 1 and the rotation to 0.
		for (int i = 0; i < LEVELS; i++) {
			levelNodes[i].setSize(scale);
			levelNodes[i].setRotationZ(-angle);
		}

		drawChildren(renderer);

		endDraw(renderer);
	}
}
