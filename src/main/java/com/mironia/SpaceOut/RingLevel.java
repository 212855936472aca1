/*
 * Builds a circular arena of radius 55 around the origin, a wall group and two paddle groups
 * offset by ±20, then sets one endlessly repeating spin command per group.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class RingLevel extends BaseStage {
	RingLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
		super(catalog, primaryName, secondaryName, -1);
	}

	@Override
	public final LevelScreen build(GlRenderer r, int levelNumber) {
		LevelScreen s = new LevelScreen(catalog.activity, r, BlockIds.plain, levelNumber, catalog.size(), primaryName, secondaryName, 180);
		for (int angle = 0; angle < 360; angle += 10)
			s.addPoint(55 * (float) Math.sin((360 - angle) * 0.017453292f), 55 * (float) Math.cos((360 - angle) * 0.017453292f));

		s.addSegment(1, true);
		s.addSegment(10000, false);

		s.stop();
		s.rebuild();
		s.setBallStart(0, 0);

		BlockModel blockModel = new BlockModel(catalog.activity, false);

		BlockModel edgeModel = new BlockModel(catalog.activity, true);

		QuadGrid block_grid = new QuadGrid(r, Textures.grid, 4, 4, false);

		BlockGroup wall = new BlockGroup(s, 20, 2, 765765, 0.5f, 1, LevelCatalog.blockTextures, 9, 17);
		wall.setModels(blockModel, edgeModel, block_grid);
		wall.setOffset(0, 10);
		wall.setPosition(0, 0);
		s.addBlockGroup(wall);

		BlockGroup paddles = new BlockGroup(s, 6, 8, 765765, 0.4f, 2, LevelCatalog.blockTextures, 768, 17);
		paddles.setModels(blockModel, new BlockModel(catalog.activity, true), block_grid);
		paddles.setOffset(20, 0);
		paddles.setPosition(0, 0);
		s.addBlockGroup(paddles);

		paddles = new BlockGroup(s, 6, 8, 765765, 0.4f, 2, LevelCatalog.blockTextures, 768, 17);
		paddles.setModels(blockModel, new BlockModel(catalog.activity, true), block_grid);
		paddles.setOffset(-20, 0);
		paddles.setPosition(0, 0);
		s.addBlockGroup(paddles);

		s.setBallStart(0, 10);
		s.setStepSize(50);

		s.setStartPhase(-0.5f);

		// one pair of spin commands per block group; the second one repeats itself
		int cmd, next;
		for (int i = 0; i < 3; i++) {
			// Group i gets ids 2i and 2i + 1. For example, i = 2 gives ids 4 and 5 for the second
			// paddle group. The first spin eases in over 9 and then hands over to the 18-long
			// spin.
			cmd = i * 2;
			next = cmd + 1;
			s.addSpinCommand(cmd, i, -10, 9, next);
			s.easeCommandStart(cmd, 6, false);
			s.addSpinCommand(next, i, -10, 18, next);
			s.activateCommand(cmd);
		}

		s.queuePowerup(1);
		s.queuePowerup(3);
		s.queuePowerup(2);
		s.queuePowerup(5);
		s.queuePowerup(7);

		return s;
	}
}
