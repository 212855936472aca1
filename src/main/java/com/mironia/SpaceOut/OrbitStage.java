package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class OrbitStage extends BaseStage {
  private LevelCatalog owner8;

  OrbitStage(LevelCatalog owner, String string1, String string2) {
    super(owner, string1, string2, -1);
    this.owner8 = owner;
  }

  @Override
  public final LevelScreen build(GlRenderer renderer, int levelNumber) {
    LevelScreen screen = new LevelScreen(this.owner8.activity, renderer, BlockIds.ringTheme, levelNumber, this.owner8.size(), this.primaryName, this.secondaryName, 130.0F);
    // 36 points at 10° steps on a radius-40 circle; 360 itself is excluded because it repeats 0.
    for (int angle = 0; angle < 360; angle += 10) {
      // 0.017453292 is pi/180; stepping 360 - angle walks the 36 points clockwise, e.g. angle 90
      // gives (sin 270°, cos 270°) * 40 = (-40, 0).
      screen.addPoint((float) Math.sin((360 - angle) * 0.017453292f) * 40.0F, (float) Math.cos((360 - angle) * 0.017453292f) * 40.0F);
    }

    // Four phases alternate true/false, 100 then 30 units each, and are added before the outline
    // is closed.
    screen.addSegment(100.0F, true);
    screen.addSegment(30.0F, false);
    screen.addSegment(100.0F, true);
    screen.addSegment(30.0F, false);
    screen.rebuild();
    screen.setBallStart(0.0F, 0.0F);
    BlockModel model1 = new BlockModel(this.owner8.activity, false);
    BlockModel model2 = new BlockModel(this.owner8.activity, true);
    QuadGrid grid = new QuadGrid(renderer, this.owner8.startLevel, 4, 4, false);
    // Both group types share levelIds; the two side groups below reuse model1 and the grid but
    // each gets its own second BlockModel.
    BlockGroup group = new BlockGroup(screen, 5, 8, 2001, 0.9F, 2.0F, LevelCatalog.levelIds, 800, 0x11);
    group.setModels(model1, model2, grid);
    group.setPosition(0.0F, -20.0F);
    screen.addBlockGroup(group);
    BlockGroup group2 = new BlockGroup(screen, 4, 8, 2010, 0.4F, 1.0F, LevelCatalog.levelIds, 800, 0x11);
    group2.setModels(model1, new BlockModel(this.owner8.activity, true), grid);
    group2.setPosition(15.0F, 10.0F);
    screen.addBlockGroup(group2);
    BlockGroup group3 = new BlockGroup(screen, 4, 8, 2010, 0.4F, 1.0F, LevelCatalog.levelIds, 800, 0x11);
    group3.setModels(model1, new BlockModel(this.owner8.activity, true), grid);
    group3.setPosition(-15.0F, 10.0F);
    screen.addBlockGroup(group3);
    screen.setBallStart(0.0F, 0.0F);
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
