/*
 * Builds the level screen for a flipper table: a notched floor under a domed top, two angled
 * flipper groups, a bumper and five pin clusters. It then scripts the flipper swings, sets pins
 * spinning forever, and sets gravity and the powerup queue. The order of addBlockGroup calls fixes
 * each group's index, which the second argument of the rotate and spin commands uses: 0 and 1 for
 * the flippers, 2 for the bumper, 3 to 7 for the pins.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

final class FlipperLevel extends BaseStage {
	FlipperLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
		super(catalog, primaryName, secondaryName, 50);
	}

	@Override
	public final LevelScreen build(GlRenderer r, int levelNumber) {
		float sx, sy;
		LevelScreen s = new LevelScreen(catalog.activity, r, BlockIds.flipper, levelNumber, catalog.size(), primaryName, secondaryName, 250);
		s.addPoint(0, 0);
		s.addPoint(16, -8);
		s.addPoint(16, -25);
		s.addPoint(64, -25);
		s.addPoint(64, -8);
		s.addPoint(80, 0);
		s.addPoint(88, 0);

		// half circle on top, with a small gap at the apex
		for (int i = 90; i >= -90; i -= 5) {
			// 0.017453292 is π/180, so i is in degrees. At i = 90 the point is (88, 64), straight
			// above the earlier (88, 0), and at i = -90 it is (0, 64), above (0, 0). i = 0 is
			// skipped, and i = ±5 each add a point raised by 6, so the apex becomes a notch
			// between x ≈ 40.2 and x ≈ 47.8.
			sx = (float) Math.sin(i * 0.017453292f) * 44;
			sy = (float) Math.cos(i * 0.017453292f) * 44;
			if (i == 5) {
				s.addPoint(44 + sx, 64 + sy);
				s.addPoint(44 + sx, 70 + sy);
			} else if (i == -5) {
				s.addPoint(44 + sx, 70 + sy);
				s.addPoint(44 + sx, 64 + sy);
			} else if (i != 0)
				s.addPoint(44 + sx, 64 + sy);
		}

		s.addSegment(250, true);
		s.addSegment(56, false);

		s.rebuild();
		s.setBallStart(40, 50);

		BlockModel blockModel = new BlockModel(catalog.activity, false);

		BlockModel edgeModel = new BlockModel(catalog.activity, true);

		QuadGrid block_grid = new QuadGrid(r, Textures.grid, 4, 4, false);

		BlockGroup left_flip = new BlockGroup(s, 6, 2, 2009, 1.5f, 1.5f, LevelCatalog.blockTextures, 9, 17);
		left_flip.setModels(blockModel, edgeModel, block_grid);
		left_flip.setPosition(14, -6);
		// The right flipper mirrors this group about x = 40: it sits at 66 instead of 14, and its
		// offset and rotation change sign.
		left_flip.setOffset(-12, 0);
		left_flip.enableKickers();
		left_flip.setRotation(-30);
		s.addBlockGroup(left_flip);

		// Each group gets its own edgeModel instance while blockModel and block_grid are shared.
		edgeModel = new BlockModel(catalog.activity, true);
		BlockGroup right_flip = new BlockGroup(s, 6, 2, 2009, 1.5f, 1.5f, LevelCatalog.blockTextures, 9, 17);
		right_flip.setModels(blockModel, edgeModel, block_grid);
		right_flip.setPosition(66, -6);
		right_flip.setOffset(12, 0);
		right_flip.enableKickers();
		right_flip.setRotation(30);
		s.addBlockGroup(right_flip);

		edgeModel = new BlockModel(catalog.activity, true);
		BlockGroup bumper = new BlockGroup(s, 2, 1, 2009, 1.5f, 1.5f, LevelCatalog.blockTextures, 9, 17);
		bumper.setModels(blockModel, edgeModel, block_grid);
		bumper.setPosition(84, 0.7f);
		bumper.enableKickers();
		s.addBlockGroup(bumper);

		// The five pin groups sit at (40, 80), (20, 60), (60, 60), (60, 30) and (20, 30). They are
		// added after the bumper, so they take indices 3 to 7.
		BlockGroup pins = new BlockGroup(s, 3, 9, 2009, 0.4f, 1.5f, LevelCatalog.blockTextures, 784, 17);
		pins.setModels(blockModel, null, block_grid);
		pins.setPosition(40, 80);
		s.addBlockGroup(pins);

		pins = new BlockGroup(s, 3, 9, 12345, 0.4f, 1.5f, LevelCatalog.blockTextures, 784, 17);
		pins.setModels(blockModel, null, block_grid);
		pins.setPosition(20, 60);
		s.addBlockGroup(pins);

		pins = new BlockGroup(s, 3, 9, 97554, 0.4f, 1.5f, LevelCatalog.blockTextures, 784, 17);
		pins.setModels(blockModel, null, block_grid);
		pins.setPosition(60, 60);
		s.addBlockGroup(pins);

		pins = new BlockGroup(s, 3, 9, 45766783, 0.4f, 1.5f, LevelCatalog.blockTextures, 784, 17);
		pins.setModels(blockModel, null, block_grid);
		pins.setPosition(60, 30);
		s.addBlockGroup(pins);

		pins = new BlockGroup(s, 3, 9, 673638, 0.4f, 1.5f, LevelCatalog.blockTextures, 784, 17);
		pins.setModels(blockModel, null, block_grid);
		pins.setPosition(20, 30);
		s.addBlockGroup(pins);

		s.armFirstCommand();
		s.setBallStart(84, 10);

		s.setStartPhase(0.396875f);

		// script commands: id, parameters, id of the next command (-1 ends)
		s.queueChain(0, new int[] { 1, 4 });
		// Command 1 leads to 2 and then 3, which ends the chain. Command 4 leads to 5 and then 6.
		// Each flipper therefore gets a rotate followed by two opposite spins.
		s.addRotateCommand(1, 0, -30, 2);

		s.addSpinCommand(2, 0, 240, 0.25f, 3);
		s.addSpinCommand(3, 0, -240, 0.25f, -1);
		s.addRotateCommand(4, 1, 30, 5);
		s.addSpinCommand(5, 1, -240, 0.25f, 6);
		s.addSpinCommand(6, 1, 240, 0.25f, -1);

		s.addMessageCommand(7, "Tap screen to operate flippers", -1);

		s.activateCommand(7);

		int cmd;
		// Ids 8 to 12 drive groups 3 to 7, and each names itself as its next id, so the spin never
		// ends. For example, i = 1 gives id 9 spinning group 4 at -180, because the direction
		// alternates.
		for (int i = 0; i < 5; i++) {
			cmd = 8 + i;
			s.addSpinCommand(cmd, i + 3, (i % 2 == 0 ? 180 : -180), 10, cmd);
			s.activateCommand(cmd);
		}

		s.setStepSize(60);

		// The vector is released after the call, so setGravityOffset must not keep the
		// reference.
		Vector2 v = Vector2.of(0, -1);
		s.setGravityOffset(v);
		v.release();

		s.queuePowerup(1);
		s.queuePowerup(4);
		s.queuePowerup(3);
		s.queuePowerup(2);
		s.queuePowerup(5);

		return s;
	}
}
