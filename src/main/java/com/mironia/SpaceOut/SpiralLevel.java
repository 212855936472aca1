package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;

final class SpiralLevel extends BaseStage {
    private LevelCatalog owner7;

    SpiralLevel(LevelCatalog theOwner, String theProfile, String theMode) {
        super(theOwner, theProfile, theMode, -1);
        this.owner7 = theOwner;
    }

    @Override
    public final LevelScreen build(GlRenderer theRenderer, int id) {
        LevelScreen levelScreen = new LevelScreen(this.owner7.activity, theRenderer,
         		   BlockIds.SPIRAL_THEME, id,
                this.owner7.size(), this.primaryName, this.secondaryName,
                100.0f);
        levelScreen.addPoint(0.0f, 0.0f);
        levelScreen.addPoint(80.0f, 0.0f);
        levelScreen.addPoint(80.0f, 50.0f);
        levelScreen.addPoint(0.0f, 50.0f);
        levelScreen.addSegment(65.0f, true);
        levelScreen.addSegment(195.0f, false);
        levelScreen.rebuild();
        levelScreen.setBallStart(0.0f, 0.0f);
        BlockModel model = new BlockModel(this.owner7.activity, false);
        QuadGrid background = new QuadGrid(theRenderer, this.owner7.startLevel, 4, 4, false);
        Vector2 vel = Vector2.obtain();
        int cmd = 0;
        // each column gets a delayed chain of commands: wait, rotate up, rotate down, repeat
        for (int i = 0; i < 10; i++) {
            BlockGroup group = new BlockGroup(levelScreen, 1, 8, 943563459, 0.5f, 1.0f,
                    LevelCatalog.levelIds, 768,
                    17);
            group.setModels(model, null, background);
            group.setPosition((i * 4) + 24, 10.0f);
            levelScreen.addBlockGroup(group);
            levelScreen.activateCommand(cmd);
            int target = cmd + 1;
            levelScreen.addWaitCommand(cmd, (10.0f - ((float) i)) * 0.2f, target);
            vel.set(0.0f, 10.0f);
            int next = target + 1;
            levelScreen.queueGroupMove(target, i, vel, next);
            vel.set(0.0f, -10.0f);
            target = next + 1;
            levelScreen.queueGroupMove(next, i, vel, target - 2);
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
