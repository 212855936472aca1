package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class TriangleLevel extends BaseStage {
    private LevelCatalog owner4;

    TriangleLevel(LevelCatalog theOwner, String theProfile, String theMode) {
        super(theOwner, theProfile, theMode, -1);
        this.owner4 = theOwner;
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int id) {
        LevelScreen levelScreen = new LevelScreen(this.owner4.activity, theRenderer,
                BlockIds.TRIANGLE_THEME, id,
                this.owner4.size(), this.primaryName, this.secondaryName,
                60.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(40.0f, 0.0f);
        levelScreen.addPoint(60.0f, 20.0f);
        levelScreen.addPoint(80.0f, 20.0f);
        levelScreen.addPoint(80.0f, 60.0f);
        levelScreen.addPoint(0.0f, 60.0f);
        levelScreen.rebuild();
        levelScreen.setBallStart(40.0f, 30.0f);
        BlockModel model = new BlockModel(this.owner4.activity, false);
        QuadGrid background = new QuadGrid(theRenderer, this.owner4.startLevel, 4, 4, false);
        BlockGroup group = new BlockGroup(levelScreen, 8, 8, 1914369, 0.4f, 0.5f,
        		LevelCatalog.levelIds, 768,
                17);
        group.setModels(model, null, background);
        group.setPosition(20.0f, 10.0f);
        levelScreen.addBlockGroup(group);
        levelScreen.setBallStart(70.0f, 40.0f);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(5);
        return levelScreen;
    }
}
