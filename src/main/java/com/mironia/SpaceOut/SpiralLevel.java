/*
 * Builds a level with ten single-column block groups, each driven by its own three-command chain
 * created in the loop, then sets the start point and phase and queues four powerups.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

final class SpiralLevel extends BaseStage {
    SpiralLevel(LevelCatalog catalog, String primaryName, String secondaryName) {
        super(catalog, primaryName, secondaryName, -1);
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int levelNumber) {
        LevelScreen levelScreen = new LevelScreen(this.catalog.activity, theRenderer,
         		   BlockIds.SPIRAL_THEME, levelNumber,
                this.catalog.size(), this.primaryName, this.secondaryName,
                100.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(80.0f, 0.0f);
        levelScreen.addPoint(80.0f, 50.0f);
        levelScreen.addPoint(0.0f, 50.0f);
        levelScreen.addSegment(65.0f, true);
        levelScreen.addSegment(195.0f, false);
        levelScreen.rebuild();
        levelScreen.setBallStart(0.0f, 0.0f);
        BlockModel model = new BlockModel(this.catalog.activity, false);
        QuadGrid background = new QuadGrid(theRenderer, Textures.grid, 4, 4, false);
        Vector2 vel = Vector2.obtain();
        // Next free command index; each column uses three, so column i owns commands 3i, 3i+1 and
        // 3i+2.
        int cmd = 0;
        // each column gets a delayed chain of commands: wait, rotate up, rotate down, repeat
        for (int i = 0; i < 10; i++) {
            BlockGroup group = new BlockGroup(levelScreen, 1, 8, 943563459, 0.5f, 1.0f,
                    LevelCatalog.blockTextures, 768,
                    17);
            group.setModels(model, null, background);
            // Columns sit at x = 4i + 24: 24, 28, up to 60.
            group.setPosition((i * 4) + 24, 10.0f);
            levelScreen.addBlockGroup(group);
            levelScreen.activateCommand(cmd);
            int target = cmd + 1;
            // Delay falls from 2.0 for column 0 to 0.2 for column 9, so later columns start moving
            // sooner.
            levelScreen.addWaitCommand(cmd, (10.0f - ((float) i)) * 0.2f, target);
            vel.set(0.0f, 10.0f);
            int next = target + 1;
            // The up-move at 3i+1 chains to the down-move at 3i+2.
            levelScreen.queueGroupMove(target, i, vel, next);
            vel.set(0.0f, -10.0f);
            target = next + 1;
            // target - 2 is 3i+1, so the down-move chains back to the up-move and the wait at 3i
            // runs only once. For i = 0: wait 0 → 1, up 1 → 2, down 2 → 1.
            levelScreen.queueGroupMove(next, i, vel, target - 2);
            // target - 2 and target - 1 are the up and down moves, 3i+1 and 3i+2.
            levelScreen.easeCommand(target - 2, 0.25f, 0.25f);
            levelScreen.easeCommand(target - 1, 0.25f, 0.25f);
            cmd = target;
        }
        vel.release();
        levelScreen.setBallStart(40.0f, 40.0f);
        levelScreen.setStartPhase(0.22115384f);
        levelScreen.queuePowerup(1);
        levelScreen.queuePowerup(3);
        levelScreen.queuePowerup(5);
        levelScreen.queuePowerup(7);
        return levelScreen;
    }
}
