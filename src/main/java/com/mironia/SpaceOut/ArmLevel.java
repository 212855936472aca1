package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

final class ArmLevel extends BaseStage {
    private LevelCatalog owner6;

    ArmLevel(LevelCatalog theOwner, String theProfile, String theMode) {
        super(theOwner, theProfile, theMode, 20);
        this.owner6 = theOwner;
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int id) {
        LevelScreen levelScreen = new LevelScreen(this.owner6.activity, theRenderer,
         		   BlockIds.BLOCK_ROW_THEME, id,
                this.owner6.size(), this.primaryName, this.secondaryName,
                110.0f);
        Vector2 axis = Vector2.of(0.0f, 1.0f);
        levelScreen.addPoint(12.0f, -59.0f);
        levelScreen.addPoint(72.5f, -45.0f);
        Vector2 edgeA = Vector2.of(60.5f, 14.0f);
        levelScreen.addPoint(120.0f, -62.0f);
        levelScreen.addPoint(118.0f, -8.0f);
        Vector2 edgeB = Vector2.of(-2.0f, 54.0f);
        levelScreen.addPoint(65.0f, -29.0f);
        levelScreen.addPoint(25.0f, -13.0f);
        levelScreen.addSegment(100.0f, true);
        levelScreen.addSegment(10.0f, false);
        levelScreen.rebuild();
        levelScreen.setBallStart(66.0f, -25.0f);
        BlockModel model = new BlockModel(this.owner6.activity, false);
        BlockModel flippedModel = new BlockModel(this.owner6.activity, true);
        QuadGrid background = new QuadGrid(theRenderer, this.owner6.startLevel, 4, 4, false);
        BlockGroup rightGroup = new BlockGroup(levelScreen, 6, 8, 98775522, 0.4f, 1.2f,
                LevelCatalog.levelIds, 768,
                17);
        rightGroup.setModels(model, flippedModel, background);
        rightGroup.setPosition(35.0f, -43.0f);
        rightGroup.setRotation((-edgeA.angleTo(axis)) + 90.0f);
        levelScreen.addBlockGroup(rightGroup);
        BlockGroup leftGroup = new BlockGroup(levelScreen, 6, 8, 22556789, 0.4f, 1.2f,
                LevelCatalog.levelIds, 768,
                17);
        leftGroup.setModels(model, new BlockModel(this.owner6.activity, true),
                background);
        leftGroup.setPosition(110.0f, -35.0f);
        leftGroup.setRotation(edgeB.angleTo(axis) + 90.0f);
        levelScreen.addBlockGroup(leftGroup);
        edgeA.release();
        edgeB.release();
        axis.release();
        levelScreen.setBallStart(68.0f, -35.0f);
        levelScreen.setStartPhase(0.141f);
        levelScreen.queueSlide(0, -0.05f, 10.0f, 1);
        levelScreen.queueSlide(1, 0.05f, 10.0f, 0);
        levelScreen.easeCommand(0, 2.0f, 2.0f);
        levelScreen.easeCommand(1, 2.0f, 2.0f);
        levelScreen.activateCommand(0);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(4);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(2);
        levelScreen.queuePowerup(5);
        levelScreen.queuePowerup(7);
        return levelScreen;
    }
}
