/*
 * Builds a square 100 by 100 arena with a single block group laid out from a character pattern,
 * then sets the ball start, start phase and powerup queue.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class PatternLevel extends BaseStage {
	PatternLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
		super(catalog, primaryName, secondaryName, 20);
	}

	@Override
	public final LevelScreen build(GlRenderer r, int levelNumber) {
		LevelScreen s = new LevelScreen(catalog.activity, r, BlockIds.plain, levelNumber, catalog.size(), primaryName, secondaryName, 120);
		s.addPoint(0, 0);
		s.addPoint(100, 0);
		s.addPoint(100, 100);
		s.addPoint(0, 100);
		s.addSegment(1, true);
		s.addSegment(10000, false);

		s.stop();
		s.rebuild();
		s.setBallStart(25, 60);

		BlockModel blockModel = new BlockModel(catalog.activity, false);

		QuadGrid block_grid = new QuadGrid(r, Textures.grid, 4, 4, false);

		// This group draws from these two block ids instead of the shared
		// LevelCatalog.blockTextures that the other levels pass.
		int[] ids = new int[] { BlockIds.plain, BlockIds.accent };
		BlockGroup pattern = new BlockGroup(s, 10, 30, 1934, 0.4f, 4, ids, 512, 17);
		pattern.setModels(blockModel, null, block_grid);
		pattern.setPosition(50, 30);
		// one character per block, 10 columns by 30 rows
		pattern.setPattern("0000BB000000BB11BB000B111111B00B111111B0B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111B1111111111B11111111BB11111111B0B111111B00B111111B000BB11BB000000BB0000");
		s.addBlockGroup(pattern);

		s.setBallStart(50, 60);

		s.setStartPhase(0);

		s.queuePowerup(1);
		s.queuePowerup(4);
		s.queuePowerup(3);
		s.queuePowerup(5);
		s.queuePowerup(7);

		return s;
	}
}
