/*
 * Builds a 100 by 60 rectangular arena holding four brick groups and two swing groups with timed
 * blocks, then a long gravity script. The script is a set of command chains: each call passes an
 * id and the id it hands over to, and -1 ends a chain. The ids must line up with the numbers given
 * to addTimedBlock, so renumbering a chain means updating those arguments too.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class GravityLevel extends BaseStage {
	GravityLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
		super(catalog, primaryName, secondaryName, 50);
	}

	@Override
	public final LevelScreen build(GlRenderer r, int levelNumber) {
		LevelScreen s = new LevelScreen(catalog.activity, r, BlockIds.gravity, levelNumber, catalog.size(), primaryName, secondaryName, 390);
		s.addPoint(0, 0);
		s.addPoint(100, 0);
		s.addPoint(100, 60);
		s.addPoint(0, 60);
		s.addSegment(222, false);
		s.addSegment(98, true);

		s.rebuild();
		s.setBallStart(0, 0);

		BlockModel blockModel = new BlockModel(catalog.activity, false);

		QuadGrid block_grid = new QuadGrid(r, Textures.grid, 4, 4, false);

		BlockGroup bricks = new BlockGroup(s, 6, 6, 1969790, 0.4F, 3.5F, LevelCatalog.blockTextures, 512, 33);
		bricks.setModels(blockModel, null, block_grid);
		bricks.setPosition(20, 20);
		s.addBlockGroup(bricks);

		// The brick groups pair up across the arena: x = 20 and x = 80 are mirrored about the
		// centre x = 50, at heights 20 and 10.
		bricks = new BlockGroup(s, 6, 6, 1969790, 0.4F, 3.5F, LevelCatalog.blockTextures, 512, 33);
		bricks.setModels(blockModel, null, block_grid);
		bricks.setPosition(80, 20);
		s.addBlockGroup(bricks);

		bricks = new BlockGroup(s, 6, 6, 1969790, 0.5F, 3.5F, LevelCatalog.blockTextures, 768, 17);
		bricks.setModels(blockModel, null, block_grid);
		bricks.setPosition(20, 10);
		s.addBlockGroup(bricks);

		bricks = new BlockGroup(s, 6, 6, 1969790, 0.5F, 3.5F, LevelCatalog.blockTextures, 768, 17);
		bricks.setModels(blockModel, null, block_grid);
		bricks.setPosition(80, 10);
		s.addBlockGroup(bricks);

		BlockModel edgeModel = new BlockModel(catalog.activity, true);
		BlockGroup swings = new BlockGroup(s, 10, 2, 1969790, 0.4F, 2, LevelCatalog.blockTextures, 776, 17);
		swings.setModels(blockModel, edgeModel, block_grid);
		swings.setPosition(30, 50);
		swings.addTimedBlock(5, 0, 5, 20);
		s.addBlockGroup(swings);

		edgeModel = new BlockModel(catalog.activity, true);
		swings = new BlockGroup(s, 10, 2, 1969790, 0.4F, 2, LevelCatalog.blockTextures, 776, 17);
		swings.setModels(blockModel, edgeModel, block_grid);
		swings.setPosition(70, 50);
		swings.addTimedBlock(4, 11, 29, 36);
		s.addBlockGroup(swings);

		s.setBallStart(50, 30);
		s.startFirstCommandPaused();

		// script commands: id, parameters, id of the next command (-1 ends)
		int cmd = 0;

		// Java evaluates arguments left to right, so cmd is read before ++cmd raises it. This call
		// registers id 0 with next id 1, and each following call links one id further, up to the
		// flip at id 4.
		s.addGravityRotateCommand(cmd, -180, 1, ++cmd);
		s.addWaitCommand(cmd, 10, ++cmd);

		// warning
		s.addMessageCommand(cmd, "Gravity unstable...", ++cmd);
		s.addCountdownCommand(cmd, 3, ++cmd);

		// cmd++ passes 4 and only then moves cmd to 5, so the flip ends its chain with -1 and the
		// next chain starts at id 5.
		s.addFlipCommand(cmd++, -1);

		// Ids 5 to 10 form a second chain: its rotate links to 10, the mirror flip that
		// queueToggleMirror lays out. The second swing's timed block starts 11 and 29.
		s.addFlipCommand(cmd, ++cmd);
		s.addWaitCommand(cmd, 10, ++cmd);

		s.addMessageCommand(cmd, "Gravity unstable...", ++cmd);

		s.addCountdownCommand(cmd, 3, ++cmd);

		// rotating
		s.addGravityRotateCommand(cmd, 360, 0.5f, ++cmd);

		s.queueToggleMirror();
		int fixCmd = 11;
		// Traced through the increments, this chain runs from id 11 to id 28, alternating flips
		// and waits with messages at 13, 18 and 23. The final flip, at id 28, ends it.
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 8, ++fixCmd);
		s.addMessageCommand(fixCmd, "Gravity malfunction...", ++fixCmd);
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 1, ++fixCmd);
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 4, ++fixCmd);
		s.addMessageCommand(fixCmd, "Gravity malfunction!", ++fixCmd);
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 1, ++fixCmd);
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 2, ++fixCmd);
		s.addMessageCommand(fixCmd, "ERROR, ERROR!!!", ++fixCmd);
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 1, ++fixCmd);
		s.addFlipCommand(fixCmd, ++fixCmd);
		s.addWaitCommand(fixCmd, 1, ++fixCmd);
		s.addFlipCommand(fixCmd, -1);

		cmd = 29;
		s.addGravityRotateCommand(cmd, 360, 0.5f, ++cmd);
		s.addMessageCommand(cmd, "Gravity swing operational", ++cmd);
		// swing sequence
		s.addGravityRotateCommand(cmd, 5, 9, cmd + 1);
		s.easeCommand(cmd++, 3, 3);
		s.addGravityRotateCommand(cmd, -5, 18, cmd + 1);
		s.easeCommand(cmd++, 3, 3);
		s.addGravityRotateCommand(cmd, 5, 9, cmd + 1);
		s.easeCommand(cmd++, 3, 3);
		s.addMessageCommand(cmd, "Gravity swing shut down", ++cmd);
		s.addFlipCommand(cmd, -1);

		s.setStartPhase(0.496875f);

		s.queuePowerup(1);
		s.queuePowerup(2);
		s.queuePowerup(5);
		s.queuePowerup(3);
		s.queuePowerup(4);
		s.queuePowerup(7);
		return s;
	}
}
