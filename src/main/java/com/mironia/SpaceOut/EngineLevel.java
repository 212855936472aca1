/*
 * Builds the circular level: a 36-point ring of radius 50 around the origin, a 6×18 block group at
 * the centre and four 4×8 arm groups, then a command sequence that waits, shows "Rotating in
 * 5...", counts down and turns all five groups. Commands are wired by slot number. Each add call
 * takes its own slot first and the slot to run next last, giving the chain 0→1→2→3. The sequence
 * starts from slot 0.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class EngineLevel extends BaseStage
{
	EngineLevel(LevelCatalog catalog, String primaryLabel, String secondaryLabel)
	{
		super(catalog, primaryLabel, secondaryLabel, -1);
	}
	
	@Override
	public final LevelScreen build(GlRenderer renderer, int level)
	{
		LevelScreen screen = new LevelScreen(this.catalog.activity, renderer, Textures.block23, level, this.catalog.size(), primaryName, secondaryName, 270.0F);
		int degrees = 0;
		// 0.017453292 converts degrees to radians. Using 360 - degrees starts the ring at (0, 50)
		// and steps toward negative x, so the 10-degree point is about (-8.7, 49.2).
		while (degrees < 360)
		{
			screen.addPoint((float) Math.sin((360 - degrees) * 0.017453292F) * 50.0F, (float) Math.cos((360 - degrees) * 0.017453292F) * 50.0F);
			degrees += 10;
		}
		screen.addSegment(1.0F, true);
		screen.addSegment(10000.0F, false);
		screen.stop();
		screen.rebuild();
		screen.setBallStart(0.0F, 0.0F);
		BlockModel activeModel = new BlockModel(this.catalog.activity, false);
		QuadGrid grid = new QuadGrid(renderer, Textures.grid, 4, 4, false);
		BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
		BlockGroup blocks = new BlockGroup(screen, 6, 18, 29384756, 0.0F, 1.5F, LevelCatalog.blockTextures, 1823, 17);
		blocks.setModels(activeModel, edgeModel, grid);
		blocks.setPosition(0.0F, 0.0F);
		screen.addBlockGroup(blocks);
		blocks = new BlockGroup(screen, 4, 8, 29384756, 0.4F, 2.0F, LevelCatalog.blockTextures, 768, 17);
		// The arms pass null for the edge model.
		blocks.setModels(activeModel, null, grid);
		// All four arms share the (0, -20) offset and the same constructor values. Only the
		// rotation differs between them: none for this one, then 90, 180 and 270.
		blocks.setOffset(0.0F, -20.0F);
		blocks.setPosition(0.0F, 0.0F);
		screen.addBlockGroup(blocks);
		blocks = new BlockGroup(screen, 4, 8, 29384756, 0.4F, 2.0F, LevelCatalog.blockTextures, 768, 17);
		blocks.setModels(activeModel, null, grid);
		blocks.setOffset(0.0F, -20.0F);
		blocks.setPosition(0.0F, 0.0F);
		blocks.setRotation(90.0F);
		screen.addBlockGroup(blocks);
		blocks = new BlockGroup(screen, 4, 8, 29384756, 0.4F, 2.0F, LevelCatalog.blockTextures, 768, 17);
		blocks.setModels(activeModel, null, grid);
		blocks.setOffset(0.0F, -20.0F);
		blocks.setPosition(0.0F, 0.0F);
		blocks.setRotation(180.0F);
		screen.addBlockGroup(blocks);
		blocks = new BlockGroup(screen, 4, 8, 29384756, 0.4F, 2.0F, LevelCatalog.blockTextures, 768, 17);
		blocks.setModels(activeModel, null, grid);
		blocks.setOffset(0.0F, -20.0F);
		blocks.setPosition(0.0F, 0.0F);
		blocks.setRotation(270.0F);
		screen.addBlockGroup(blocks);
		screen.addWaitCommand(0, 15.0F, 1);
		screen.addMessageCommand(1, "Rotating in 5...", 2);
		screen.addCountdownCommand(2, 5, 3);
		// Slot 3 runs slots 4 to 8 together, and the loop below fills exactly those five slots.
		screen.queueChain(3, new int[] { 4, 5, 6, 7, 8 });
		for (int i = 0; i < 5; i++)
		{
			// i runs 0 to 4, the same count and order as the five addBlockGroup calls above. The
			// last argument is 0 for the first spin only and -1 for the other four.
			screen.addSpinCommand(4 + i, i, -45.0F, 2.0F, i == 0 ? 0 : -1);
			screen.easeCommand(4 + i, 1.0F, 1.0F);
		}
		// Starts at slot 0, so the 15.0 wait runs before the message, countdown and spins.
		screen.activateCommand(0);
		screen.setBallStart(0.0F, 40.0F);
		screen.queuePowerup(1);
		screen.queuePowerup(4);
		screen.queuePowerup(5);
		screen.queuePowerup(3);
		screen.queuePowerup(2);
		screen.queuePowerup(7);
		return screen;
	}
}
