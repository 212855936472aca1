/*
 * Builds a level with four corner points, two segments, and two 4 by 12 block groups at x 60 and
 * 20, plus two command cycles: spin 0 by 180 then wait 1, and spin 2 by -180 then wait 3, each
 * step naming the next. Five powerups are queued last.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class SpinLevel extends BaseStage {
    SpinLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
        super(catalog, primaryName, secondaryName, 20);
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int levelNumber) {
        LevelScreen levelScreen = new LevelScreen(this.catalog.activity, theRenderer,
        		BlockIds.SMALL_BLOCK_THEME, levelNumber,
                this.catalog.size(), this.primaryName, this.secondaryName,
                150.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(80.0f, 0.0f);
        levelScreen.addPoint(80.0f, 45.0f);
        levelScreen.addPoint(0.0f, 45.0f);
        levelScreen.addSegment(70.0f, true);
        levelScreen.addSegment(170.0f, false);
        levelScreen.rebuild();
        levelScreen.setBallStart(40.0f, 30.0f);
        BlockModel model = new BlockModel(this.catalog.activity, false);
        BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
        QuadGrid background = new QuadGrid(theRenderer, Textures.grid, 4, 4, false);
        BlockGroup topGroup = new BlockGroup(levelScreen, 4, 12, 888888, 1.0f, 2.0f,
                LevelCatalog.blockTextures, 768,
                17);
        topGroup.setModels(model, edgeModel, background);
        topGroup.setPosition(60.0f, 12.0f);
        levelScreen.addBlockGroup(topGroup);
        // The two float arguments are 2.0 and 1.0 here, the reverse of topGroup's 1.0 and 2.0.
        BlockGroup bottomGroup = new BlockGroup(levelScreen, 4, 12, 34343434, 2.0f, 1.0f,
                LevelCatalog.blockTextures, 768,
                17);
        bottomGroup.setModels(model, new BlockModel(this.catalog.activity, true),
                background);
        bottomGroup.setPosition(20.0f, 12.0f);
        levelScreen.addBlockGroup(bottomGroup);
        levelScreen.setBallStart(40.0f, 30.0f);
        levelScreen.setStartPhase(0.2f);
        levelScreen.addSpinCommand(0, 1, 180.0f, 20.0f, 1);
        levelScreen.easeCommand(0, 10.0f, 5.0f);
        // Wait 1 names command 0 as its last argument and wait 3 names command 2, so each spin and
        // wait pair cycles: 0 → 1 → 0 and 2 → 3 → 2.
        levelScreen.addWaitCommand(1, 20.0f, 0);
        levelScreen.addSpinCommand(2, 0, -180.0f, 20.0f, 3);
        levelScreen.easeCommand(2, 10.0f, 5.0f);
        levelScreen.addWaitCommand(3, 20.0f, 2);
        // Activating 0 and 3 starts one cycle at its spin and the other at its wait; every spin
        // and wait in both cycles uses 20.
        levelScreen.activateCommand(0);
        levelScreen.activateCommand(3);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(4);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(5);
        levelScreen.queuePowerup(7);
        return levelScreen;
    }
}
