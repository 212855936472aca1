package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class SmallBlockLevel extends BaseStage {
    private LevelCatalog owner3;

    SmallBlockLevel(LevelCatalog theOwner, String theProfile, String theMode) {
        super(theOwner, theProfile, theMode, -1);
        this.owner3 = theOwner;
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int id) {
        LevelScreen levelScreen = new LevelScreen(this.owner3.activity, theRenderer,
         		   BlockIds.SMALL_BLOCK_THEME, id,
                this.owner3.size(), this.primaryName, this.secondaryName,
                80.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(80.0f, 0.0f);
        levelScreen.addPoint(80.0f, 45.0f);
        levelScreen.addPoint(0.0f, 45.0f);
        levelScreen.rebuild();
        levelScreen.setBallStart(40.0f, 30.0f);
        BlockModel model = new BlockModel(this.owner3.activity, false);
        QuadGrid background = new QuadGrid(theRenderer, this.owner3.startLevel, 4, 4, false);
        BlockGroup group = new BlockGroup(levelScreen, 16, 4, 4567532, 0.4f, 0.5f,
        		LevelCatalog.levelIds, 768,
                17);
        group.setModels(model, null, background);
        group.setPosition(40.0f, 38.0f);
        levelScreen.addBlockGroup(group);
        levelScreen.setBallStart(20.0f, 20.0f);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(5);
        return levelScreen;
    }

}
