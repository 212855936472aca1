/*
 * Builds a simpler level: four corner points spanning 0–80 by 0–45 with no segments, one 16 by 4
 * block group at (40, 38) with no edge model, no commands, and three powerups.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

final class SmallBlockLevel extends BaseStage {
    SmallBlockLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
        super(catalog, primaryName, secondaryName, -1);
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int levelNumber) {
        LevelScreen levelScreen = new LevelScreen(this.catalog.activity, theRenderer,
         		   BlockIds.SMALL_BLOCK_THEME, levelNumber,
                this.catalog.size(), this.primaryName, this.secondaryName,
                80.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(80.0f, 0.0f);
        levelScreen.addPoint(80.0f, 45.0f);
        levelScreen.addPoint(0.0f, 45.0f);
        levelScreen.rebuild();
        levelScreen.setBallStart(40.0f, 30.0f);
        BlockModel model = new BlockModel(this.catalog.activity, false);
        QuadGrid background = new QuadGrid(theRenderer, Textures.grid, 4, 4, false);
        BlockGroup group = new BlockGroup(levelScreen, 16, 4, 4567532, 0.4f, 0.5f,
        		LevelCatalog.blockTextures, 768,
                17);
        // Passes null for the edge model, unlike the levels with two groups.
        group.setModels(model, null, background);
        group.setPosition(40.0f, 38.0f);
        levelScreen.addBlockGroup(group);
        // The start point is set a second time, to (20, 20), after the group is added; the first
        // call used (40, 30).
        levelScreen.setBallStart(20.0f, 20.0f);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(5);
        return levelScreen;
    }

}
