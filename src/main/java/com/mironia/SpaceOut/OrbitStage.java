/*
 * Builds the orbit level: a full circle of radius 40, four alternating segment entries, a wide
 * block group below the centre and two smaller ones mirrored at x plus or minus 15, then a slide,
 * an activated command and five powerups. The circle and segments are finished before rebuild(),
 * and the groups come after it.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class OrbitStage extends BaseStage {
  OrbitStage(LevelCatalog catalog, String primaryName, String secondaryName) {
    super(catalog, primaryName, secondaryName, -1);
  }

  @Override
  public final LevelScreen build(GlRenderer renderer, int levelNumber) {
    LevelScreen screen = new LevelScreen(this.catalog.activity, renderer, BlockIds.ringTheme, levelNumber, this.catalog.size(), this.primaryName, this.secondaryName, 130.0F);
    // Thirty-six points, one every 10 degrees; 360 - angle flips the sine, so from (0, 40) the
    // circle heads to negative x first, e.g. angle 90 gives (-40, 0).
    for (int angle = 0; angle < 360; angle += 10) {
      screen.addPoint((float) Math.sin((360 - angle) * 0.017453292f) * 40.0F, (float) Math.cos((360 - angle) * 0.017453292f) * 40.0F);
    }

    screen.addSegment(100.0F, true);
    screen.addSegment(30.0F, false);
    screen.addSegment(100.0F, true);
    screen.addSegment(30.0F, false);
    screen.rebuild();
    screen.setBallStart(0.0F, 0.0F);
    BlockModel blockModel = new BlockModel(this.catalog.activity, false);
    BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
    QuadGrid grid = new QuadGrid(renderer, Textures.grid, 4, 4, false);
    // Both group types share blockTextures; the two side groups below reuse blockModel and the grid
    // but each gets its own second BlockModel.
    BlockGroup group = new BlockGroup(screen, 5, 8, 2001, 0.9F, 2.0F, LevelCatalog.blockTextures, 800, 0x11);
    group.setModels(blockModel, edgeModel, grid);
    group.setPosition(0.0F, -20.0F);
    screen.addBlockGroup(group);
    BlockGroup group2 = new BlockGroup(screen, 4, 8, 2010, 0.4F, 1.0F, LevelCatalog.blockTextures, 800, 0x11);
    group2.setModels(blockModel, new BlockModel(this.catalog.activity, true), grid);
    group2.setPosition(15.0F, 10.0F);
    screen.addBlockGroup(group2);
    BlockGroup group3 = new BlockGroup(screen, 4, 8, 2010, 0.4F, 1.0F, LevelCatalog.blockTextures, 800, 0x11);
    group3.setModels(blockModel, new BlockModel(this.catalog.activity, true), grid);
    group3.setPosition(-15.0F, 10.0F);
    screen.addBlockGroup(group3);
    screen.setBallStart(0.0F, 0.0F);
    // Slide 0 is queued, and command 0, the same index, is activated right after it.
    screen.queueSlide(0, 0.05F, 10.0F, 0);
    screen.activateCommand(0);
    screen.queuePowerup(1);
    screen.queuePowerup(4);
    screen.queuePowerup(2);
    screen.queuePowerup(3);
    screen.queuePowerup(7);
    return screen;
  }
}
