/*
 * Builds the square level: a circle of radius 50, with stop() called before rebuild(), four 5x16
 * block groups at diagonal offsets, an 18x2 group with an edge model at the centre, a spinning
 * wheel and five powerups.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class SquareStage extends BaseStage {
  SquareStage(LevelCatalog catalog, String primaryName, String secondaryName) {
    super(catalog, primaryName, secondaryName, -1);
  }

  @Override
  public final LevelScreen build(GlRenderer renderer, int levelNumber) {
    LevelScreen screen = new LevelScreen(this.catalog.activity, renderer, BlockIds.squareTheme, levelNumber, this.catalog.size(), this.primaryName, this.secondaryName, 280.0F);
    // Same 36-point circle construction as the orbit stage, but with radius 50, starting at (0,
    // 50).
    for (int angle = 0; angle < 360; angle += 10) {
      screen.addPoint((float) Math.sin((360 - angle) * 0.017453292f) * 50.0F, (float) Math.cos((360 - angle) * 0.017453292f) * 50.0F);
    }

    // A 1-unit phase is followed by a 10000-unit one, and stop() is called before rebuild().
    screen.addSegment(1.0F, true);
    screen.addSegment(1.0E4F, false);
    screen.stop();
    screen.rebuild();
    screen.setBallStart(0.0F, 0.0F);
    // One block model and one grid serve all five groups; only the last group gets an edge model,
    // and the others pass null.
    BlockModel model = new BlockModel(this.catalog.activity, false);
    QuadGrid grid = new QuadGrid(renderer, Textures.grid, 4, 4, false);
    int[] ids = new int[] {BlockIds.blockSkin};
    // Groups on opposite corners share a skin: blockSkin for (12, -13.2) and (-12, 13.2), and
    // altBlockSkin for the other two diagonals.
    BlockGroup group = new BlockGroup(screen, 5, 16, 666, 0.7F, 1.0F, ids, 16, 0x22);
    group.setModels(model, null, grid);
    group.setOffset(12.0F, -13.200001f);
    group.setPosition(0.0F, 0.0F);
    screen.addBlockGroup(group);
    BlockGroup group2 = new BlockGroup(screen, 5, 16, 666, 0.7F, 1.0F, ids, 16, 0);
    group2.setModels(model, null, grid);
    group2.setOffset(-12.0F, 13.200001f);
    group2.setPosition(0.0F, 0.0F);
    screen.addBlockGroup(group2);
    int[] idsB = new int[] {BlockIds.altBlockSkin};
    BlockGroup group3 = new BlockGroup(screen, 5, 16, 666, 0.7F, 0.9F, idsB, 16, 0x20);
    group3.setModels(model, null, grid);
    group3.setOffset(-12.0F, -13.200001f);
    group3.setPosition(0.0F, 0.0F);
    screen.addBlockGroup(group3);
    BlockGroup group4 = new BlockGroup(screen, 5, 16, 666, 0.7F, 0.9F, idsB, 16, 2);
    group4.setModels(model, null, grid);
    group4.setOffset(12.0F, 13.200001f);
    group4.setPosition(0.0F, 0.0F);
    screen.addBlockGroup(group4);
    BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
    BlockGroup group5 = new BlockGroup(screen, 18, 2, 666, 0.7F, 0.9F, idsB, 25, 0x2);
    group5.setModels(model, edgeModel, grid);
    group5.setPosition(0.0F, 0.0F);
    screen.addBlockGroup(group5);
    screen.setBallStart(0.0F, 30.0F);
    // The square-theme effect id goes to addSpinningWheel after all the block groups are in place.
    screen.addSpinningWheel(BlockIds.squareEffect);
    screen.queuePowerup(1);
    screen.queuePowerup(4);
    screen.queuePowerup(5);
    screen.queuePowerup(3);
    screen.queuePowerup(2);
    return screen;
  }
}
