/*
 * Builds the arc level: an arc of radius 40 with a box outline around it, two segment entries, two
 * mirrored block groups, a ball start and four queued powerups. All points and segments come
 * before rebuild(), and the block groups are added after it.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class ArcStage extends BaseStage {
  ArcStage(LevelCatalog catalog, String primaryName, String secondaryName) {
    super(catalog, primaryName, secondaryName, 100);
  }

  @Override
  public final LevelScreen build(GlRenderer renderer, int levelNumber) {
    LevelScreen world = new LevelScreen(this.catalog.activity, renderer, BlockIds.ringTheme, levelNumber, this.catalog.size(), this.primaryName, this.secondaryName, 130.0F);
    // Angles run from -90 to 90 inclusive in 10-degree steps, converted with pi/180: -90 gives
    // (-40, 0), 0 gives (0, 40) and 90 gives (40, 0).
    for (int angle = -90; angle <= 90; angle += 10) {
      world.addPoint((float) Math.sin(angle * 0.017453292f) * 40.0F, (float) Math.cos(angle * 0.017453292f) * 40.0F);
    }

    // From the arc's right end the outline goes to (70, 0), up to the top corners at y 70 and back
    // down to (-70, 0).
    world.addPoint(70.0F, 0.0F);
    world.addPoint(70.0F, 70.0F);
    world.addPoint(-70.0F, 70.0F);
    world.addPoint(-70.0F, 0.0F);
    world.addSegment(100.0F, true);
    world.addSegment(120.0F, false);
    world.rebuild();
    world.setBallStart(0.0F, 0.0F);
    BlockModel blockModel = new BlockModel(this.catalog.activity, false);
    BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
    QuadGrid grid = new QuadGrid(renderer, Textures.grid, 4, 4, false);
    BlockGroup group = new BlockGroup(world, 6, 8, 345345345, 0.4F, 1.3F, LevelCatalog.blockTextures, 768, 0x11);
    group.setModels(blockModel, edgeModel, grid);
    group.setPosition(-55.0F, 10.0F);
    world.addBlockGroup(group);
    // Mirrors the first group at x 55, sharing blockModel and grid but with its own edge model.
    BlockGroup group2 = new BlockGroup(world, 6, 8, 345345345, 0.4F, 1.3F, LevelCatalog.blockTextures, 768, 0x11);
    group2.setModels(blockModel, new BlockModel(this.catalog.activity, true), grid);
    group2.setPosition(55.0F, 10.0F);
    world.addBlockGroup(group2);
    world.setBallStart(0.0F, 55.0F);
    // The wall pattern starts at phase -0.027.
    world.setStartPhase(-0.027f);
    world.queuePowerup(1);
    world.queuePowerup(4);
    world.queuePowerup(3);
    world.queuePowerup(5);
    return world;
  }
}
