/*
 * Builds a level from four corner points spanning 0–80 by 0–45, four segments in alternating
 * 100/10 pairs, and two 6 by 8 block groups that differ in their fourth argument and x position
 * (60 and 20, both at y 10). One slide command is eased and activated, and four powerups are
 * queued.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class BlockRowLevel extends BaseStage {
    BlockRowLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
        // -1 is passed to the base class here, unlike the 20 in ArmLevel and SpinLevel.
        super(catalog, primaryName, secondaryName, -1);
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int levelNumber) {
        LevelScreen levelScreen = new LevelScreen(this.catalog.activity, theRenderer,
     		   BlockIds.BLOCK_ROW_THEME, levelNumber,
                this.catalog.size(), this.primaryName, this.secondaryName,
                100.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(80.0f, 0.0f);
        levelScreen.addPoint(80.0f, 45.0f);
        levelScreen.addPoint(0.0f, 45.0f);
        levelScreen.addSegment(100.0f, true);
        levelScreen.addSegment(10.0f, false);
        levelScreen.addSegment(100.0f, true);
        levelScreen.addSegment(10.0f, false);
        levelScreen.rebuild();
        levelScreen.setBallStart(40.0f, 30.0f);
        BlockModel model = new BlockModel(this.catalog.activity, false);
        BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
        QuadGrid background = new QuadGrid(theRenderer, Textures.grid, 4, 4, false);
        BlockGroup left = new BlockGroup(levelScreen, 6, 8, 100372, 0.5f, 1.0f,
                LevelCatalog.blockTextures, 768,
                17);
        left.setModels(model, edgeModel, background);
        left.setPosition(60.0f, 10.0f);
        levelScreen.addBlockGroup(left);
        BlockGroup right = new BlockGroup(levelScreen, 6, 8, 140674, 0.5f, 1.0f,
                LevelCatalog.blockTextures, 768,
                17);
        // Each group gets its own edge model instance; the plain model and background are shared.
        right.setModels(model, new BlockModel(this.catalog.activity, true),
                background);
        right.setPosition(20.0f, 10.0f);
        levelScreen.addBlockGroup(right);
        // The start point is set a second time, to (15, 30), after the groups are added; the first
        // call used (40, 30).
        levelScreen.setBallStart(15.0f, 30.0f);
        levelScreen.setStartPhase(-0.5f);
        // Both slide commands name command 1 as their last argument, so command 1 names itself;
        // only command 0 is activated.
        levelScreen.queueSlide(0, 0.05f, 5.0f, 1);
        levelScreen.queueSlide(1, 0.05f, 5.0f, 1);
        levelScreen.easeCommandStart(0, 4.0f, false);
        levelScreen.activateCommand(0);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(2);
        levelScreen.queuePowerup(7);
        return levelScreen;
    }
}
