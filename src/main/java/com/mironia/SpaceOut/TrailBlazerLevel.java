/*
 * Builds a level whose outline is a 175 by 80 box with a raised bump in the floor, plus two
 * identical 9×13 block groups placed at x 20 and x 155. Two slide commands name each other as the
 * next slot, so they alternate. Powerups 1, 4, 3 and 5 are queued.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class TrailBlazerLevel extends BaseStage
{
	TrailBlazerLevel(LevelCatalog catalog, String primaryLabel, String secondaryLabel)
	{
		super(catalog, primaryLabel, secondaryLabel, 20);
	}
	
	@Override
	public final LevelScreen build(GlRenderer renderer, int level)
	{
		LevelScreen screen = new LevelScreen(this.catalog.activity, renderer, Textures.block4, level, this.catalog.size(), primaryName, secondaryName, 280.0F);
		// The points run around the outline in order: flat floor to x 50, up to height 25 between
		// x 75 and 100, back down at 125, then the right wall, the top and the left side back to
		// the start.
		screen.addPoint(0.0F, 0.0F);
		screen.addPoint(50.0F, 0.0F);
		screen.addPoint(75.0F, 25.0F);
		screen.addPoint(100.0F, 25.0F);
		screen.addPoint(125.0F, 0.0F);
		screen.addPoint(175.0F, 0.0F);
		screen.addPoint(175.0F, 80.0F);
		screen.addPoint(0.0F, 80.0F);
		// Limits are set before rebuild, the same order EngineLevel uses.
		screen.addSegment(50.0F, true);
		screen.addSegment(800.0F, false);
		screen.rebuild();
		screen.setBallStart(100.0F, 50.0F);
		BlockModel activeModel = new BlockModel(this.catalog.activity, false);
		BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
		QuadGrid grid = new QuadGrid(renderer, Textures.grid, 4, 4, false);
		BlockGroup blocks = new BlockGroup(screen, 9, 13, 765289157, 0.3F, 2.5F, LevelCatalog.blockTextures, 768, 17);
		blocks.setModels(activeModel, edgeModel, grid);
		blocks.setPosition(20.0F, 10.0F);
		// Both groups share activeModel and grid but each gets its own edgeModel; the fixed-block
		// flag differs (false here, true for the second group).
		blocks.addFixedBlock(false);
		screen.addBlockGroup(blocks);
		edgeModel = new BlockModel(this.catalog.activity, true);
		blocks = new BlockGroup(screen, 9, 13, 765289157, 0.3F, 2.5F, LevelCatalog.blockTextures, 768, 17);
		blocks.setModels(activeModel, edgeModel, grid);
		blocks.setPosition(155.0F, 10.0F);
		blocks.addFixedBlock(true);
		screen.addBlockGroup(blocks);
		screen.setBallStart(20.0F, 30.0F);
		screen.setStartPhase(0.16F);
		// Slot 0 names 1 as its next slot and slot 1 names 0. The two slides, with opposite rates
		// of +0.021 and -0.021, therefore repeat in turn.
		screen.queueSlide(0, 0.021F, 14.0F, 1);
		screen.easeCommand(0, 3.0F, 3.0F);
		screen.queueSlide(1, -0.021F, 14.0F, 0);
		screen.easeCommand(1, 3.0F, 3.0F);
		screen.armFirstCommand();
		screen.queuePowerup(1);
		screen.queuePowerup(4);
		screen.queuePowerup(3);
		screen.queuePowerup(5);
		return screen;
	}
}
