/*
 * Builds one level screen: six points and two segments are added and rebuilt, two block groups are
 * placed and turned to follow two of the point-to-point edges, then two linked slide commands and
 * a powerup list are attached. Each call creates its own LevelScreen, models and background; only
 * LevelCatalog.blockTextures is shared.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

final class ArmLevel extends BaseStage {
    ArmLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
        // Passes 20 to the base class, as SpinLevel does; the other levels shown pass -1.
        super(catalog, primaryName, secondaryName, 20);
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int levelNumber) {
        LevelScreen levelScreen = new LevelScreen(this.catalog.activity, theRenderer,
         		   BlockIds.BLOCK_ROW_THEME, levelNumber,
                this.catalog.size(), this.primaryName, this.secondaryName,
                110.0f);
        // Unit vector along +y; both group rotations are measured against it.
        Vector2 axis = Vector2.of(0.0f, 1.0f);
        levelScreen.addPoint(12.0f, -59.0f);
        levelScreen.addPoint(72.5f, -45.0f);
        // Equals the second point minus the first: (72.5 - 12, -45 - (-59)) = (60.5, 14).
        Vector2 edgeA = Vector2.of(60.5f, 14.0f);
        levelScreen.addPoint(120.0f, -62.0f);
        levelScreen.addPoint(118.0f, -8.0f);
        // Equals the fourth point minus the third: (118 - 120, -8 - (-62)) = (-2, 54).
        Vector2 edgeB = Vector2.of(-2.0f, 54.0f);
        levelScreen.addPoint(65.0f, -29.0f);
        levelScreen.addPoint(25.0f, -13.0f);
        levelScreen.addSegment(100.0f, true);
        levelScreen.addSegment(10.0f, false);
        levelScreen.rebuild();
        levelScreen.setBallStart(66.0f, -25.0f);
        BlockModel model = new BlockModel(this.catalog.activity, false);
        BlockModel edgeModel = new BlockModel(this.catalog.activity, true);
        QuadGrid background = new QuadGrid(theRenderer, Textures.grid, 4, 4, false);
        BlockGroup rightGroup = new BlockGroup(levelScreen, 6, 8, 98775522, 0.4f, 1.2f,
                LevelCatalog.blockTextures, 768,
                17);
        rightGroup.setModels(model, edgeModel, background);
        rightGroup.setPosition(35.0f, -43.0f);
        // The angle to edgeA is negated here but the angle to edgeB below is not; both then get 90
        // added.
        rightGroup.setRotation((-edgeA.angleTo(axis)) + 90.0f);
        levelScreen.addBlockGroup(rightGroup);
        BlockGroup leftGroup = new BlockGroup(levelScreen, 6, 8, 22556789, 0.4f, 1.2f,
                LevelCatalog.blockTextures, 768,
                17);
        // This group gets its own new edge model, while the plain model and background are shared
        // with the right group.
        leftGroup.setModels(model, new BlockModel(this.catalog.activity, true),
                background);
        leftGroup.setPosition(110.0f, -35.0f);
        leftGroup.setRotation(edgeB.angleTo(axis) + 90.0f);
        levelScreen.addBlockGroup(leftGroup);
        // The three vectors are released only after both rotations have been computed from them.
        edgeA.release();
        edgeB.release();
        axis.release();
        // The start point is set again, to (68, -35), after the groups are added; the earlier call
        // used (66, -25).
        levelScreen.setBallStart(68.0f, -35.0f);
        levelScreen.setStartPhase(0.141f);
        // Commands 0 and 1 name each other as their last argument and slide by opposite amounts;
        // only command 0 is activated.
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
