/*
 * Runs a tilt-driven level game as an Android activity whose per-frame entry point is
 * onItemRemoved, which shows splash labels for two frames, then performs a one-time load of fonts,
 * textures, sounds, saved progress and menu controls before routing every later frame by the
 * integer state field. State 0 is the level menu, handled by handleMenuInput with swipe and arrow
 * paging built from updateScroll, advanceLevel and discardAdjacent; 1 is get-ready, 4 is play, 5
 * is paused, 3 is game over, 2 is level complete, and 6 replays recorded input through
 * updatePlayback. Scores, ratings, gems and settings persist in the RenderContext key-value store
 * under keys built from the game mode and level name, are mirrored in the levels array, and are
 * totalled by updateScores. initialize must run before the first frame because it sets prefs,
 * levelSet and allLevels, which the load depends on.
 */
package com.mironia.SpaceOut;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.FloatMath;
import android.view.KeyEvent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mironia.SpaceOutLite.R;
import com.mironia.Z3DLib.AppActivity;
import com.mironia.Z3DLib.PooledRenderState;
import com.mironia.Z3DLib.Logger;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.SoundManager;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.FontAtlas;
import com.mironia.Z3DLib.scene.GlyphAtlas;
import com.mironia.Z3DLib.scene.ImageSprite;
import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;
import com.mironia.Z3DLib.scene.SphereMesh;
import com.mironia.Z3DLib.scene.TextLabel;

public abstract class SpaceOut extends AppActivity {
  /**
   * Applies the shared stroke, glow and spacing settings and only then calls buildAtlas, so the
   * atlas is rendered with them; the one-time load uses it for the 64-pixel menu font.
   */
  public static void configureFont(GlyphAtlas font) {
    font.init();
    font.resetGradientBottom();
    font.setStroke(0, 0, 0, 4);
    font.setGlow(0, 0, 0, 0.5f, 10, 5);
    font.setSpacing(0.0f);
    font.buildAtlas();
  }

  /**
   * Texture ids for the mode icon; both are loaded in onItemRemoved, and setGameMode swaps them
   * onto the mode icon mesh.
   */
  private static final int normalModeIcon = BlockIds.normalMode;
  private static final int expertModeIcon = BlockIds.expertMode;
  
  private static final int normalModeColor = BlockIds.normalColor;
  private static final int expertModeColor = BlockIds.expertColor;
  
  /**
   * Static so other classes can read the colour of the current mode; setGameMode and the startup
   * load keep it in step with gameMode, with Expert mapping to expertModeColor and the other two
   * modes to normalModeColor.
   */
  public static int modeColor = normalModeColor;
  // Preloaded with the other textures; BlockGroup draws static block edges with it.
  static final int edgeTexture = BlockIds.glass;

  /**
   * Created during the one-time load, so updateButtons and every fade call must not run before
   * that point.
   */
  private FadeAnimator fader;

  static {
    // Runs once when the class is first initialised, before any instance exists, so the native
    // code is available to everything below.
    System.loadLibrary("sonative");
  }

  /**
   * The same RenderContext the frames receive; besides rendering it serves as the persistent
   * key-value store for scores, ratings, flags and settings.
   */
  private RenderContext prefs;
  private LevelSet levelSet;
  private AllLevelsStats allLevels;
  private SphereMesh modeIcon;
  protected GlyphAtlas font;
  /**
   * Overlay that holds the current page sprite plus, while paging, the neighbouring one; both are
   * positioned by updateScroll.
   */
  private SceneNode levelView;
  private SceneNode currentSprite;
  private SceneNode adjacentSprite;
  /**
   * Null while the all-levels summary page is current; adjacentLevel is null whenever no neighbour
   * is built or the neighbour is that page.
   */
  private LevelScreen currentLevel;
  private LevelScreen adjacentLevel;
  private float touchX;
  private float touchStartX;
  /**
   * Nonzero while a menu page is coasting after a release or an arrow tap; handleMenuInput keeps
   * stepping it each frame until it resets it to zero.
   */
  private float scrollVelocity;
  private boolean dragging;
  /**
   * 1-based level number; levelCount + 1 means the all-levels summary page is current, which
   * advanceLevel sets.
   */
  private int level = 1;
  private int unlockedLevels = 1;
  private int levelCount = 3;
  /**
   * 0 menu, 1 get ready, 2 level complete, 3 game over, 4 playing, 5 paused, 6 replay, going by
   * how onItemRemoved and handleFrame treat each value.
   */
  private int state = 0;
  private long gameOverTime;
  private TextLabel titleText;
  private SegmentCollider leftArrow;
  private SegmentCollider rightArrow;
  private SegmentCollider playButton;
  private SegmentCollider pauseButton;
  private SegmentCollider soundButton;
  private SegmentCollider musicButton;
  private SegmentCollider vibrateButton;
  private Vec3 gravity = new Vec3();
  private boolean soundOn = true;
  private boolean musicOn = true;
  public boolean vibrateOn = true;
  /**
   * Caps the music credit message: the test messageCount++ < 4 passes for counts 0 to 3, so it is
   * shown at most four times per run.
   */
  private int messageCount = 0;
  private long lastAnalyticsTime;
  private String appType;
  private boolean pirated = false;
  private boolean lastPirated = false;
  private boolean started = false;
  private int pendingFrames = 0;
  private TextLabel copyrightText;
  private TextLabel loadingText;
  /**
   * Set to 2 by initialize; onItemRemoved counts it down so the splash labels get drawn before the
   * slow load blocks the thread.
   */
  private int startupFrames;
  /**
   * Number of levels without a stored score in the current mode; when it reaches zero on the last
   * level, paging right opens the all-levels page.
   */
  private int remainingLevels = 10;
  protected HudScreen hud;
  protected static SoundManager soundPlayer;
  /**
   * Indexed 1..levelCount to match level numbers; index 0 is never filled.
   */
  private LevelInfo[] levels;
  private boolean showHints = false;
  private boolean replayMode = false;
  private boolean recordingDemo = false;
  private int demoFrame = 0;
  private TextLabel creditText;
  private PathRecorder playback;
  private long lastFrameTime = 0;
  private int gameMode = 1;
  private boolean expertUnlocked = false;
  private SegmentCollider upgradeButton;
  private SegmentCollider modeButton;
  private TextLabel modeLabel;
  private String scoreHost;
  private String scoreKey;
  private String source;
  private ScoreManager scoreTracker;
  private boolean levelScored = false;
  private int menuCounter = 0;
  GoogleAnalyticsTracker analytics;
  /**
   * True only while playing with the press on the target whose frame is 1003; handleFrame clears
   * it in every other state.
   */
  private boolean touchHeld;

  /**
   * Moves the menu pages to follow a horizontal position and builds the neighbouring page on
   * demand, so only the current and one adjacent level exist at once. The velocity is an even
   * blend of the old value and this step: from 0.2 with a 0.4 move it becomes 0.1 + 0.2 = 0.3. A
   * positive offset pages toward the previous level, a negative one toward the next unlocked level
   * or the summary page; an offset of zero moves nothing.
   */
  private void updateScroll(final RenderContext ctx, float newX) {
    scrollVelocity = scrollVelocity * 0.5f + (newX - touchX) * 0.5f;
    touchX = newX;

    float offset = newX - touchStartX;
    int newLevel = 0;
    boolean isScrolling = false;
    
    // Level 1 has no previous page; a neighbour built for a different number is dropped and
    // rebuilt as level - 1.
    if (offset > 0 && level > 1) {
      if (adjacentLevel == null) {
        discardAdjacent(ctx);
        isScrolling = true;
        newLevel = level - 1;
      } else if (adjacentLevel.getLevelNumber() != level - 1) {
        discardAdjacent(ctx);
        isScrolling = true;
        newLevel = level - 1;
      } else {
        isScrolling = true;
      }
    } else if (offset < 0 && (level < unlockedLevels || (level == levelCount && remainingLevels == 0))) {
      if (adjacentLevel == null || adjacentLevel.getLevelNumber() != level + 1) {
        discardAdjacent(ctx);
        isScrolling = true;
        newLevel = level + 1;
      } else {
        isScrolling = true;
      }
    }
    
    // While the summary page is the neighbour adjacentLevel stays null, so the branch above
    // detaches and re-adds it on each call.
    if (newLevel > 0) { 
      if (newLevel > levelCount) {
        adjacentSprite = allLevels;
        levelView.addChild(adjacentSprite);
      } else {
        // Built with the stored score and gem so the page shows saved progress before it is
        // played.
        adjacentLevel = levelSet.build(ctx.getRenderer(), newLevel);
        adjacentLevel.startLevel(ctx, gameMode, false, false, showHints);
        adjacentLevel.setScore(levels[newLevel].score);
        adjacentLevel.setGem(levels[newLevel].gem);
        adjacentSprite = adjacentLevel.getHud();
        levelView.addChild(adjacentSprite);
      }
    }

    // Pages sit 3 units apart and both shift by -offset: with offset 1 toward the previous level
    // the current page is at -1 and the neighbour at 2.
    if (isScrolling) {
      if (currentSprite != null) {
        currentSprite.setPosition(-offset, 0);
      }
      if (adjacentSprite != allLevels && adjacentLevel.getLevelNumber() < level) {
        adjacentSprite.setPosition(-offset + 3, 0);
      } else {
        adjacentSprite.setPosition(-offset - 3, 0);
      }
    }
  }

/**
 * Switches the mode label, icon and colour, stores the mode, and reloads every level's score for
 * it; loadScores must run before setScore reads levels[level].score, and updateScores then
 * recomputes totals for the new mode.
 */
private void setGameMode(RenderContext ctx, int newMode) {
  gameMode = newMode;
  if (gameMode == 0) {
    modeLabel.setText("Classic");
    modeIcon.setTextures(normalModeIcon, normalModeIcon);
    modeColor = normalModeColor;
  } else if (gameMode == 2) {
    modeLabel.setText("Expert");
    modeIcon.setTextures(expertModeIcon, expertModeIcon);
    modeColor = expertModeColor;
  } else {
    modeLabel.setText("Normal");
    modeIcon.setTextures(normalModeIcon, normalModeIcon);
    modeColor = normalModeColor;
  }

  ctx.putInt("CurrentGameMode", gameMode);
  loadScores(ctx);
  if (currentLevel != null) {
    currentLevel.startLevel(ctx, gameMode, true, true, showHints);
    currentLevel.setScore(levels[level].score);
  }
  updateScores();
}
  
  /**
   * Handles one frame in states 1 to 5: it drains queued input first, collecting tap, shake and
   * powerup flags for this frame, then advances the state's logic; dt is milliseconds since the
   * previous frame and s the same in seconds for the gravity update.
   */
  private void handleFrame(final RenderContext ctx, long currentTime, int dt) {
    if (state != 4) {
      touchHeld = false;
    }
    
    final float s = dt / 1000.0f;

    boolean tapped = false;

    boolean shaken = false;
    
    boolean powerupFired = false;
    while (ctx.hasEvents()) {
      final PooledRenderState event = ctx.nextEvent();
      // Id 31 carries tilt: gravity points opposite to the reported x and y, is normalised, and
      // keeps a zero z component.
      if (event.getId() == 31) {
        final float x = event.getParamX();
        final float y = event.getParamY();

        gravity.set(-x, -y, 0);
        gravity.normalize();
        gravity.setComponent(2, 0);

        hud.updateGravity(gravity, s);
      } else if (event.getId() == 30) {
        if (state == 4) {
          currentLevel.launchBalls();
          shaken = true;
        }
      } else if (event.getId() == 1) {
        if (state == 4) {
          if (event.getFrame() == 1003) {
            touchHeld = true;
          }
        }
      } else if (event.getId() == 2) {
        if (state == 4) {
          touchHeld = false;
          if (event.getFrame() == 1003) {
            hud.collectPending(gravity, currentLevel);
            powerupFired = true;
          }
        }
      } else if (event.getId() == 4) {
        if (state == 5) {
          // 1007 is the layer of the pause-screen quit control: it returns to the menu and
          // restarts the level so the menu preview is fresh.
          if (event.getFrame() == 1007) {
            soundPlayer.playSound(Assets.click);
            soundPlayer.beginMusicFade(Assets.menuMusic);
            state = 0;
            currentLevel.startLevel(ctx, gameMode, true, true, showHints);
            analytics.trackEvent("Level", "Quit", currentLevel.getLevelName(), 1);
            if (musicOn && messageCount++ < 4) {
              hud.showMessage(fader, "Subtle Mango: Saturantor");
            }
          } else if (event.getFrame() == 1004) {
            toggleSound(ctx);
          } else if (event.getFrame () == 1005) {
            toggleMusic(ctx);
          } else if (event.getFrame () == 1006) {
            toggleVibrate(ctx);
          } else {
            // Any other tap resumes play, but only when the HUD reports gravity pointing down;
            // otherwise a buzz plays and the game stays paused.
            if (hud.isGravityDown()) {
              state = 4;
              hud.hideMessage();
              soundPlayer.resumeAll();
              soundPlayer.playSound(Assets.click);
            } else {
              soundPlayer.playSound(Assets.buzz);
            }
          }
        } else if (state == 1) {
          if (hud.isGravityDown()) {
            state = 4;
            hud.hideMessage();
            hud.reset(currentLevel);
            soundPlayer.beginMusicFade(Assets.gameMusic);
            soundPlayer.playSound(Assets.click);
            if (musicOn && messageCount++ < 4) {
              hud.showMessage(fader, "Subtle Mango: Too Tight");
            }
            
            analytics.trackPageView("/level/" + currentLevel.getLevelName());
            if (replayMode) {
              playback.reset();
            }
          } else {
            soundPlayer.playSound(Assets.buzz);
          }
        } else if (state == 4) {
          currentLevel.nextPowerup();
          tapped = true;
        } else if (state == 3) {
          if (hud.isGravityDown()) {
            state = 4;
            currentLevel.startLevel(ctx, gameMode, true, true, showHints);
            hud.reset(currentLevel);
            hud.hideMessage();
            soundPlayer.stopAllSounds();
            soundPlayer.playSound(Assets.click);
            analytics.trackPageView("/level/" + currentLevel.getLevelName());
            if (replayMode) {
              playback.reset();
            }
          } else {
            soundPlayer.playSound(Assets.buzz);
          }
        } else if (state == 2) {
          if (hud.tryAdvance(ctx)) {
            soundPlayer.beginMusicFade(Assets.menuMusic);
            state = 0;
            currentLevel.startLevel(ctx, gameMode, true, true, showHints);
            hud.reset(currentLevel);
            soundPlayer.playSound(Assets.click);
            if (musicOn && messageCount++ < 4) {
              hud.showMessage(fader, "Subtle Mango: Saturantor");
            }
          }
        }
      } else if (event.getId() == 42) {
        if (state == 4) {
          state = 5;
          soundPlayer.resumeAll();
          soundPlayer.pauseAll();
          hud.setGravityDirection(gravity);
        }
      } else if (event.getId() == 21) {
        if (event.getKind() == KeyEvent.KEYCODE_BACK) {
          if (state == 4) {
            state = 5;
            soundPlayer.pauseAll();
            hud.setGravityDirection(gravity);
          } else {
            soundPlayer.beginMusicFade(Assets.menuMusic);
            state = 0;
            currentLevel.startLevel(ctx, gameMode, true, true, showHints);
            hud.reset(currentLevel);
            if (musicOn && messageCount++ < 4) {
              hud.showMessage(fader, "Subtle Mango: Saturantor");
            }
          }
        }
      }
    }

    // Panels are dimmed exactly while paused.
    hud.setPanelsDimmed(state == 5);

    if (replayMode && playback.getIndex() == 0) {
      // The first replay frame uses a fixed 40 ms step, the same step onItemRemoved uses for replays.
      dt = 40;
    }

    // Events above may already have changed state, so this switch runs the logic of the new state
    // in the same frame.
    switch (state) {
      case 0:
        break;
      case 1:
        hud.hideTitle(0);
        hud.setHintText("Get Ready", "Tap screen to start");
        break;
      case 2:
        if (replayMode) {
          playback.record(gravity, currentTime, touchHeld, tapped, powerupFired, shaken);
        }
        currentLevel.freezeRate();
        currentLevel.render(ctx, gravity, currentTime, dt);
        hud.updateLevelComplete(ctx, currentLevel);
        break;
      // Game over restarts the level by itself 2000 ms after failure; until then the level keeps
      // rendering.
      case 3:
        if (gameOverTime > 0) {
          if (ctx.getTime() > gameOverTime + 2000) {
            soundPlayer.stopAllSounds();
            gameOverTime = 0;
            state = 4;
            currentLevel.startLevel(ctx, gameMode, true, true, showHints);
            hud.reset(currentLevel);
            hud.hideMessage();
          } else {
            currentLevel.render(ctx, gravity, currentTime, dt);
          }
        }
        break;
      case 4:
        if (replayMode) {
          playback.record(gravity, currentTime, touchHeld, tapped, powerupFired, shaken);
        }
        currentLevel.render(ctx, gravity, currentTime, dt);
        hud.update(dt, currentLevel, gravity, touchHeld, gameMode);
        
        // computeState 2 means failure and 3 means completion; any other value keeps playing.
        int st = currentLevel.computeState();
        if (st == 2) {
          soundPlayer.playSound(Assets.gameOver);
          state = 3;
          updateScores();
          gameOverTime = ctx.getTime();
          hud.hideTitle(0);
          hud.setHintText("Game Over", "Tap screen to try again");
          analytics.trackEvent("Level", "Failed", currentLevel.getLevelName(), 1);
          // Failed attempts are counted per level name only in Normal mode and only until the
          // level has a score.
          if (levels[level].score == 0 && gameMode == 1) {
            int previousAttempts = ctx.getInt("LevelAttempts:" + currentLevel.getLevelName(), 0);
            ctx.putInt("LevelAttempts:" + currentLevel.getLevelName(), previousAttempts + 1);
          }
        } else {
          if (st == 3) {
            state = 2;
            // A first Normal-mode completion unlocks one more level, capped at levelCount, and
            // reports the attempt count including this successful one.
            if (levels[level].score == 0 && gameMode == 1) {
              if (unlockedLevels < levelCount) {
                unlockedLevels++;
                ctx.putInt("UnlockLevel", unlockedLevels);
              }
              int attempts = ctx.getInt("LevelAttempts:" + currentLevel.getLevelName(), 0) + 1;
              analytics.trackEvent("Level", "Attempts", currentLevel.getLevelName(), attempts);
            }
            
            soundPlayer.beginMusicFade(Assets.completeMusic);
            // The star count shown on the results screen is also the value sent with the
            // completion event.
            int stars = hud.showResults(ctx, currentLevel, unlockedLevels, levelCount, remainingLevels);
            updateScores();
            analytics.trackEvent("Level", "Complete", currentLevel.getLevelName(), stars);
          }
        }

        break;
      case 5:
        hud.setHintText("Paused", "Tap screen to resume");
        // One pulse per 2000 ms: at 500 ms percent is 0.25, the angle is pi/2 and the quit icon
        // scales to 1.1; at 1500 ms it shrinks to 0.9.
        long time = ctx.getTime() % 2000;
        float percent = time / 2000.0f;
        float angle = percent * 360.f * (float) Math.PI / 180.f;
        float s1 = FloatMath.sin(angle);
        float scale = 1 + s1 * 0.1f;

        pauseButton.getChild(0).setSize(scale);
        break;
      default:
    }
  }

  /**
   * Fades controls in or out for the current state and level; it runs every frame, so each fade
   * call restates a target rather than toggling.
   */
  private void updateButtons() {
    final boolean onMenu = state == 0;
    fader.fadeWithDuration(titleText, onMenu, 0.25f);
    fader.fade(leftArrow, onMenu);
    fader.fade(rightArrow, onMenu);
    
    if (currentSprite != null) {
      fader.fadeWithDuration(currentSprite, onMenu, 0.25f);
    }
    
    fader.fade(playButton, onMenu);
    if (upgradeButton != null) {
      // The upgrade control shows on the menu only after more than three levels are unlocked.
      if (unlockedLevels > 3) {
        fader.fade(upgradeButton, onMenu);
      } else {
        fader.fade(upgradeButton, false);        
      }
    }

    // Sound, music and vibrate toggles are reachable both on the menu and while paused.
    final boolean onPaused = onMenu || state == 5;
    fader.fade(soundButton, onPaused);
    fader.fade(musicButton, onPaused);
    fader.fade(vibrateButton, onPaused);
    fader.fade(modeButton, onMenu && levelScored);
    hud.updateMenuState(state, fader);
    fader.fade(pauseButton, state == 5);
    
    if (level == 1) {
      fader.fadeWithDuration(leftArrow, false, 0.25f);
    }
    
    // On the right arrow, children 1 and 2 are the lock and end-star sprites, going by the order
    // onItemRemoved adds them; on the last level the star replaces the arrow image.
    if (level == levelCount) {
      rightArrow.getChild(0).setVisible(false);
      rightArrow.getChild(2).setVisible(true);
    } else if (level == levelCount + 1) {
      fader.fadeWithDuration(rightArrow, false, 0.25f);
      // Hide the menu buttons on the all-levels page
      fader.fade(playButton, false);
      fader.fade(soundButton, false);
      fader.fade(musicButton, false);
      fader.fade(vibrateButton, false);
      fader.fade(modeButton, false);
    } else {
      rightArrow.getChild(0).setVisible(true);
      rightArrow.getChild(2).setVisible(false);
    }

    // The lock marks a locked next page: the next level is not unlocked yet, or the last level is
    // shown while some levels are still unscored.
    if (level == unlockedLevels && level < levelCount) {
      rightArrow.getChild(1).setVisible(true);
    } else if (level == levelCount && remainingLevels != 0) {
      rightArrow.getChild(1).setVisible(true);
    } else {
      rightArrow.getChild(1).setVisible(false);
    }
  }
  
  /**
   * Replays recorded input in state 6: time, step, gravity, shake, hold, powerup and tap all come
   * from the recorder, so the level runs the same calls as in live play, and live input only
   * handles back and the capture toggle.
   */
  private void updatePlayback(final RenderContext ctx) {
    while (ctx.hasEvents()) {
      final PooledRenderState event = ctx.nextEvent();
      if (event.getId() == 21) {
        if (event.getKind() == KeyEvent.KEYCODE_BACK) {
          soundPlayer.beginMusicFade(Assets.menuMusic);
          state = 0;
          currentLevel.startLevel(ctx, gameMode, true, true, showHints);
          hud.reset(currentLevel);
          if (musicOn && messageCount++ < 4) {
            hud.showMessage(fader, "Subtle Mango: Saturantor");
          }
        }
      } else if (event.getId() == 4) {
        // A tap toggles frame capture and restarts the frame counter each time capture is switched
        // on.
        recordingDemo = !recordingDemo;
        if (recordingDemo) {
          demoFrame = 0;
        }
      }
    }

    long currentTime = playback.getTime();
    int dt = playback.getElapsed();
    
    hud.updateMessageQueue(currentTime);
    hud.tickMessageTimer(dt, fader);
    updateButtons();

    playback.applyGravity(gravity);
    hud.updateGravity(gravity, dt / 1000.0f);
    hud.hideTitle(0);
    if (playback.getShaken()) {
      currentLevel.launchBalls();
    }
    touchHeld = playback.getTouchHeld();
    if (playback.getPowerupFired()) {
      touchHeld = false;
      hud.collectPending(gravity, currentLevel);
    }
    if (playback.getTapped()) {
      currentLevel.nextPowerup();
    }
    currentLevel.render(ctx, gravity, currentTime, dt);
    hud.update(dt, currentLevel, gravity, touchHeld, gameMode);

    if (recordingDemo) {
      // Frames are numbered with eight zero-padded digits, so frame 42 is saved as
      // demo00000042.png.
      final String frameString = String.format("%08d", demoFrame++);
      ctx.getRenderer().saveScreenshot((int) ctx.getWidth(),
          (int) ctx.getHeight(), "demo" + frameString + ".png");
    }
    
    // Reaching the end of the recording returns to the menu state.
    playback.advance();
    if (playback.isAtEnd()) {
      state = 0;
    }
  }
  
  /**
   * Synchronized because it reads and writes the two flag fields. The flag is only ever set to
   * true in this class; lastPirated makes the analytics custom variable change only when the flag
   * changes, not on every frame.
   */
  private synchronized void updateAppType() {
    if (scoreTracker.isAccepted()) {
      pirated =  true;
    }
    
    if (pirated) {
      ComboIndicator.setLevelLocked(true);
      Meteor.setDisabled(true);
    } else {
      ComboIndicator.setLevelLocked(false);
      Meteor.setDisabled(false);
    }
    if (pirated != lastPirated) {
      if (pirated) {
        analytics.setCustomVar(1, "App Type", appType + " Pirate", 1);
      } else {
        analytics.setCustomVar(1, "App Type", appType, 1);
      }
    }
    
    lastPirated = pirated;
  }
  
  /**
   * Runs the level menu each frame: it drains input for dragging and button taps, advances any
   * coasting scroll, animates the arrows and buttons, sends analytics every five minutes, and
   * refreshes the rank and high-score labels of the page shown.
   */
  private void handleMenuInput(final RenderContext ctx) {
    while (ctx.hasEvents()) {
      final PooledRenderState event = ctx.nextEvent();

      if (event.getId() == 1) {
        // Frame 0 starts a drag; the event's x value is the horizontal position that paging
        // follows.
        if (event.getFrame() == 0) {
          dragging = true;
          touchStartX = event.getVelocityX();
          touchX = touchStartX;
        }
      } else if (event.getId() == 3) {
        if (dragging) {
          updateScroll(ctx, event.getVelocityX());
          // A drag that ends with zero velocity would never settle, so the velocity is nudged
          // above zero to let the coasting code below finish the page change.
          if (scrollVelocity == 0) {
            scrollVelocity = 0.00001f;
          }
        }
      } else if (event.getId() == 2) {
        // A release within 0.1 of the start is treated as a tap and cancels coasting.
        if (Math.abs(touchStartX - event.getVelocityX()) < 0.1f) {
          scrollVelocity = 0;
        }
        dragging = false;
      } else if (event.getId() == 4) {
        dragging = false;
        // Arrow taps commit any neighbour already built, reset the page to 0 and set a velocity of
        // 0.5 leftward or -0.5 rightward, letting the coasting code page exactly as a swipe does.
        if (event.getFrame() == 1000) {
          soundPlayer.playSound(Assets.click);
          touchStartX = 0;
          touchX = touchStartX;
          scrollVelocity = 0.5f;
          if (adjacentLevel != null) {
            advanceLevel(ctx);
          }
          if (currentSprite != null) {
            currentSprite.setPosition(0, 0);
          }
        } else if (event.getFrame() == 1001) {
          // The same unlock rule as forward paging in updateScroll; a locked right arrow is
          // ignored.
          if (level >= unlockedLevels && (level != levelCount || remainingLevels != 0)) {
            continue;
          }
          soundPlayer.playSound(Assets.click);
          touchStartX = 0;
          touchX = touchStartX;
          scrollVelocity = -0.5f;
          if (adjacentLevel != null) {
            advanceLevel(ctx);
          }
          if (currentSprite != null) {
            currentSprite.setPosition(0, 0);
          }
        } else if (event.getFrame() == 1002 && currentLevel != null) {
          soundPlayer.playSound(Assets.click);
          soundPlayer.setMusicTargets(0, 0, 0.5f);
          scrollVelocity = 0;
          currentSprite.setPosition(0, 0);
          discardAdjacent(ctx);
          currentLevel.startLevel(ctx, gameMode, true, true, showHints);
          hud.reset(currentLevel);
          state = 1;
          dragging = false;
          System.gc();
          System.runFinalization();
          return;
        } else if (event.getFrame() == 1004) {
          toggleSound(ctx);
        } else if (event.getFrame () == 1005) {
          toggleMusic(ctx);
        } else if (event.getFrame () == 1006) {
          toggleVibrate(ctx);
        } else if (event.getFrame () == 1009) {
          soundPlayer.playSound(Assets.click);
          if (gameMode == 0 || (gameMode == 2 && !expertUnlocked)) {
            setGameMode(ctx, 1);
          } else {
            if (gameMode == 1) {
              setGameMode(ctx, 2);
            } else {
              setGameMode(ctx, 0);
            }
          }
        }
      } else if (event.getId() == 42) {
        soundPlayer.resumeAll();
      }
    }

    // The summary page needs its own update only when it is one of the two visible pages.
    if (adjacentSprite == allLevels || currentSprite == allLevels) {
      allLevels.update(ctx);
    }

    // Coasting moves 40 units per second per unit of velocity: at 0.5 and a 16 ms frame the step
    // is 0.32, and updateScroll then blends the velocity to 0.25 + 0.16 = 0.41.
    if (!dragging && scrollVelocity != 0) {
      final float t = ctx.getFrameDelta() / 1000.0f;

      final float newX = touchX + t * scrollVelocity * 40;
      updateScroll(ctx, newX);

      final float xDelta = Math.abs(newX - touchStartX);
      // Coasting stops after a full page (3 units) or once the velocity falls inside +/-0.03; past
      // half a page (1.5) the neighbour becomes current, otherwise it is discarded and the page
      // snaps back.
      if (xDelta >= 3 || (scrollVelocity < 0.03f && scrollVelocity > -0.03f)) {
        scrollVelocity = 0.0f;

        if (xDelta > 1.5f && adjacentSprite != null) {
          advanceLevel(ctx);
        } else {
          discardAdjacent(ctx);
        }

        if (currentSprite != null) {
          currentSprite.setPosition(0, 0);
        }
      }
    }
    
    long currentTime = ctx.getTime();
    final float MAX_SCALE = 0.75f;
    final float SCALE_TIME = 1.0f;
    
    // Pulse the right arrow while the next level has not been completed
    if (level < unlockedLevels && levels[level].score > 0 && levels[level + 1].score == 0) {
      float pulseTime = currentTime % (long) (1000 * SCALE_TIME) / (float) (1000 * SCALE_TIME);
      float s1 = (pulseTime < 0.5f) ? pulseTime : (1.0f - pulseTime);
      float scale = 1.0f + s1 * MAX_SCALE;
      rightArrow.getChild(0).setSize(scale);
    } else if (level == levelCount && remainingLevels == 0) {
      float pulseTime = currentTime % (long) (1000 * SCALE_TIME) / (float) (1000 * SCALE_TIME);
      float s1 = (pulseTime < 0.5f) ? pulseTime : (1.0f - pulseTime);
      float scale = 1.2f + s1 * MAX_SCALE;
      rightArrow.getChild(2).setSize(scale);
    } else {
      rightArrow.getChild(0).setSize(1.0f);
      rightArrow.getChild(2).setSize(1.0f);
    }
    
    // The left arrow pulses when this level is scored but the previous one is not.
    if (level > 1 && level <= levelCount && levels[level].score > 0 && levels[level - 1].score == 0) {
      float pulseTime = currentTime % (long) (1000 * SCALE_TIME) / (float) (1000 * SCALE_TIME);
      float s1 = (pulseTime < 0.5f) ? pulseTime : (1.0f - pulseTime);
      float scale = 1.0f + s1 * MAX_SCALE;
      leftArrow.getChild(0).setSize(scale);
    } else {
      leftArrow.getChild(0).setSize(1.0f);
    }
    
    // Queued analytics are sent at most once per 300000 ms while on the menu.
    if (currentTime > lastAnalyticsTime + 5 * 60 * 1000) {
      analytics.dispatch();
      lastAnalyticsTime = currentTime;
    }

    // Pulse the play button
    final float PULSE_TIME = 1;
    // Half a sine over 1000 ms, so the play icon scales from 1 up to 1.25 at 500 ms and back.
    float pulseTime = currentTime % (long) (1000 * PULSE_TIME) / (float) (1000 * PULSE_TIME);
    float angle = pulseTime * 180.f * (float) Math.PI / 180.f;
    float s1 = FloatMath.sin(angle);
    float scale = 1 + s1 * 0.25f;
    playButton.getChild(0).setSize(scale);

    if (upgradeButton != null) {
      // Moves opposite to the play pulse: 0.9 at rest, 0.86875 when the play icon is at 1.25.
      upgradeButton.setSize(0.9f + 0.125f * (1 - scale));
    }

    if (currentLevel != null) {
      currentLevel.update(ctx, ctx.getTime());
      // Rank and world high score are requested every frame, so any caching or network use sits
      // inside ScoreManager.
      int rank = scoreTracker.getRank(currentLevel.getLevelName(), levels[level].score, gameMode, scoreHost, scoreKey);
      long worldHighScore = scoreTracker.getHighScore(currentLevel.getLevelName(), levels[level].score, gameMode, scoreHost, scoreKey);
      currentLevel.showScoreLabel(rank, worldHighScore);
      
      long highscore = ctx.getLong("LevelScore1:" + levels[level].name, 0L);
      modeButton.setSize(0.8f);
      if (highscore > 0) {
        levelScored = true;
        // When the level has a Normal-mode score but none under the Expert-mode key, and the mode
        // is Normal, the mode button pulses each second from 0.9 back to 0.8 along a square-root
        // curve.
        if (ctx.getLong("LevelScore2:" + levels[level].name, 0L) == 0 && gameMode == 1) {
          float modeTime = ctx.getTime() % 1000L * 0.001f;
          modeButton.setSize(0.8f + 0.1f * (1 - FloatMath.sqrt(modeTime)));
        }
      } else {
        levelScored = false;
        // A level without a Normal-mode score can only be played in Normal, so the mode is forced
        // back, and levelScored hides the mode button.
        if (gameMode != 1) {
          setGameMode(ctx, 1);
        }
      }
    } else {
      // The summary page ranks the total score under the name ALL.
      int rank = scoreTracker.getRank("ALL", allLevels.getTotalScore(), gameMode, scoreHost, scoreKey);
      long worldHighScore = scoreTracker.getHighScore("ALL", allLevels.getTotalScore(), gameMode, scoreHost, scoreKey);
      allLevels.showResult(rank, worldHighScore);
      levelScored = false;
    }
  }

  /**
   * Recomputes progress for the current mode: remainingLevels from stored scores, totals against a
   * maximum of 4 per level from the ratings, and gem counts by gemType 20, 50 and 100. It fires
   * each one-time analytics milestone, refreshes the summary page and submits and stores the
   * total.
   */
  private void updateScores() {
    remainingLevels = levelCount;
    for (int i = 1; i <= levelCount; i++) {
      // Counts under the key LevelScore, then the mode number, then the level name; with
      // levelCount 10 and 7 scored levels, remainingLevels ends at 3.
      if (prefs.getLong("LevelScore" + gameMode + ":" + levels[i].name, 0L) > 0) {
        remainingLevels--;
      }
    }

    int totals = 0;
    long total = 0;
    int max = 0;
    int emeralds = 0, emeraldsGot = 0;
    int rubies = 0, rubiesGot = 0;
    int diamonds = 0, diamondsGot = 0;
    
    for (int i = 1; i <= levelCount; i++) {
      total += levels[i].score;
      max += 4;
      totals += ComboIndicator.levelFor(levels[i].rating);
      if (levels[i].gemType == 20) {
        emeralds++;
        if (levels[i].gem) {
          emeraldsGot++;
        }
      } else if (levels[i].gemType == 50) {
        rubies++;
        if (levels[i].gem) {
          rubiesGot++;
        }
      } else if (levels[i].gemType == 100) {
        diamonds++;
        if (levels[i].gem) {
          diamondsGot++;
        }
      }
    }

    // Each milestone is guarded by its own stored flag, so it fires once per install, and
    // milestones counts only flags first set during this call.
    int milestones = 0;
    if (totals == max && !prefs.getBoolean("FirstComplete", false)) {
      analytics.trackEvent("Game", "All stars", null, 1);
      prefs.putBoolean("FirstComplete", true);
      Logger.info("Logging: FirstComplete");
      milestones++;
    }
    
    if (emeraldsGot == emeralds && emeralds > 0 && !prefs.getBoolean("FirstAllEmeralds", false)) {
      analytics.trackEvent("Game", "All emeralds", null, 1);
      prefs.putBoolean("FirstAllEmeralds", true);
      Logger.info("Logging: FirstAllEmeralds");
      milestones++;
    }
    
    if (rubiesGot == rubies && rubies > 0 && !prefs.getBoolean("FirstAllRubies", false)) {
      analytics.trackEvent("Game", "All rubies", null, 1);
      prefs.putBoolean("FirstAllRubies", true);
      Logger.info("Logging: FirstAllRubies");
      milestones++;
    }
    
    if (diamondsGot == diamonds && diamonds > 0 && !prefs.getBoolean("FirstAllDiamonds", false)) {
      analytics.trackEvent("Game", "All diamonds", null, 1);
      prefs.putBoolean("FirstAllDiamonds", true);
      Logger.info("Logging: FirstAllDiamonds");
      milestones++;
    }
    
    if (milestones >= 4 && !prefs.getBoolean("FirstGameMega", false)) {
      analytics.trackEvent("Game", "Mega game", null, 1);
      prefs.putBoolean("FirstGameMega", true);
      Logger.info("Logging: FirstGameMega");
    }
    
    // Completion of every level is reported once, and only in Normal mode, with the star total
    // and, when all three gem kinds exist, the count collected of each.
    if (remainingLevels == 0 && gameMode == 1 && !prefs.getBoolean("AllComplete", false)) {
      analytics.trackEvent("Game", "Levels complete", null, totals);
      if (emeralds > 0 && rubies > 0 && diamonds > 0) {
        analytics.trackEvent("Game", "Emaralds complete", null, emeraldsGot);
        analytics.trackEvent("Game", "Rubies complete", null, rubiesGot);
        analytics.trackEvent("Game", "Diamonds complete", null, diamondsGot);
      }

      prefs.putBoolean("AllComplete", true);
      
      Logger.info("Logging: AllComplete");
    }
    
    // Expert for mode 2, Classic for mode 0, Normal otherwise.
    String mode;
    if (gameMode == 2) {
      mode = "Expert";
    } else {
      mode = "Normal";
    }
    
    if (gameMode == 0) {
      mode = "Classic";
    }
    
    allLevels.showSummary(total, totals, max, mode);
    allLevels.setGemCount(20, emeraldsGot, emeralds);
    allLevels.setGemCount(50, rubiesGot, rubies);
    allLevels.setGemCount(100, diamondsGot, diamonds);
    
    // Classic stores the total under the key without a mode number, matching loadScores and
    // saveLevelScore for that mode.
    scoreTracker.submitScore("ALL", total, gameMode, scoreHost, scoreKey);
    if (gameMode == 0) {
      prefs.putLong("LevelScore:ALL", total);
    } else {
      prefs.putLong("LevelScore" + gameMode + ":ALL", total);
    }
  }

  /**
   * Removes the neighbouring page from the world and the menu overlay and releases its level; safe
   * to call with no neighbour because the release is guarded, and the garbage collection only runs
   * when a level was freed.
   */
  private void discardAdjacent(final RenderContext ctx) {
    ctx.getWorld().remove(adjacentLevel);

    levelView.remove(adjacentSprite);
    adjacentSprite = null;

    if (adjacentLevel != null) {
      adjacentLevel.release(ctx);
      adjacentLevel = null;
      System.gc();
      System.runFinalization();
    }
  }

  /**
   * Makes the neighbour the current page: the old level is released, the new one is added to the
   * world and restarted, and the page number is stored so the next launch opens here. After the
   * call no neighbour exists, and a missing neighbour leaves currentLevel and currentSprite null.
   */
  private void advanceLevel(final RenderContext ctx) {
    ctx.getWorld().remove(currentLevel);
    levelView.remove(currentSprite);
    fader.remove(currentSprite);

    if (currentLevel != null) {
      currentLevel.release(ctx);
    }

    currentLevel = adjacentLevel;
    System.gc();
    System.runFinalization();

    currentSprite = adjacentSprite;
    if (currentLevel != null) {
      ctx.getWorld().addChild(currentLevel);
      currentLevel.startLevel(ctx, gameMode, true, true, showHints);
      level = currentLevel.getLevelNumber();
    } else if (currentSprite == allLevels) {
      // Moving onto the summary page leaves currentLevel null and sets level to levelCount + 1; at
      // the next launch that stored value is clamped back to unlockedLevels.
      level = levelCount + 1;
    }

    adjacentSprite = null;
    adjacentLevel = null;

    ctx.putInt("CurrentLevel", level);
  }

  /**
   * Hook for subclasses, called once after the one-time load has started the context.
   */
  protected void onGameStarted() {
  }

  /**
   * The off overlay is set from the old value before the flip, so it ends up visible exactly when
   * sound is now off; the click plays only after sound is unsuspended.
   */
  private void toggleSound(final RenderContext ctx) {
    soundButton.getChild(1).setVisible(soundOn);
    soundOn = !soundOn;
    if (soundOn) {
      soundPlayer.unsuspend();
      soundPlayer.playSound(Assets.click);
      analytics.trackEvent("Setting", "Sound On", null, 1);
    } else {
      soundPlayer.suspend();
      analytics.trackEvent("Setting", "Sound Off", null, 1);
    }
    ctx.putBoolean("Sound", soundOn);
  }

  /**
   * Same pattern as toggleSound for the music overlay; the click plays in both directions since it
   * is a sound effect rather than music.
   */
  private void toggleMusic(final RenderContext ctx) {
    musicButton.getChild(1).setVisible(musicOn);
    musicOn = !musicOn;
    if (musicOn) {
      soundPlayer.enableMusic();
      soundPlayer.resumeMusicPlayer();
      analytics.trackEvent("Setting", "Music On", null, 1);
    } else {
      soundPlayer.disableMusic();
      analytics.trackEvent("Setting", "Music Off", null, 1);
    }
    soundPlayer.playSound(Assets.click);

    ctx.putBoolean("Music", musicOn);
  }

  /**
   * A 100 ms vibration confirms the switch when vibration is turned on.
   */
  private void toggleVibrate(final RenderContext ctx) {
    vibrateButton.getChild(1).setVisible(vibrateOn);
    vibrateOn = !vibrateOn;
    if (vibrateOn) {
      ctx.vibrate(100);
      analytics.trackEvent("Setting", "Vibrate On", null, 1);
    } else {
      analytics.trackEvent("Setting", "Vibrate Off", null, 1);
    }
    soundPlayer.playSound(Assets.click);
    ctx.putBoolean("Vibrate", vibrateOn);
  }

  /**
   * Loads score and rating of every level for the current mode into the levels array; Classic keys
   * carry no mode number, and other modes append it, as in LevelScore1:name.
   */
  private void loadScores(final RenderContext ctx) {
    for (int i = 1; i <= levelCount; i++) {
      long lastTime = 0L;
      if (gameMode == 0) {
        levels[i].score = ctx
            .getLong("LevelScore:" + levels[i].name, 0L);
        levels[i].rating = ctx.getFloat("LevelRating:"
            + levels[i].name);
        lastTime = ctx.getLong("LevelLastTime:"
            + levels[i].name, 0L);  
      } else {
        levels[i].score = ctx.getLong("LevelScore" + gameMode + ":"
            + levels[i].name, 0L);
        levels[i].rating = ctx.getFloat("LevelRating" + gameMode + ":"
            + levels[i].name);
        lastTime = ctx.getLong("LevelLastTime" + gameMode + ":"
            + levels[i].name, 0L);
      }
      
      // A score with no stored last-submission time is submitted again to the score tracker.
      if (lastTime == 0 && levels[i].score > 0) {
        scoreTracker.submitScore(levels[i].name, levels[i].score, gameMode, scoreHost, scoreKey);
      }
    }
  }

  /**
   * Copies every Classic score and rating into the mode-1 keys, with a fixed score of 100 for
   * level 70 when it has any score; onItemRemoved runs it once per install behind the CopiedScores
   * flag.
   */
  private void copyScores(final RenderContext ctx) {
    for (int i = 1; i <= levelCount; i++) {
      long score = ctx.getLong("LevelScore:" + levels[i].name, 0L);
      float rating = ctx
          .getFloat("LevelRating:" + levels[i].name);
      if (i == 70 && score > 0) {
        score = 100;
      }
      ctx.putLong("LevelScore1:" + levels[i].name, score);
      ctx.putFloat("LevelRating1:" + levels[i].name, rating);
    }
  }
  
  /**
   * Called when a level records a result: stores score and rating under the current mode's keys,
   * updates the in-memory copy used by menus and totals, and submits the score.
   */
  public final void saveLevelScore(final LevelScreen level,
      final long score, final float rating) {
    if (gameMode == 0) {
      prefs.putLong("LevelScore:" + level.getLevelName(), score);
      prefs.putFloat("LevelRating:"
          + level.getLevelName(), rating);
    } else {
      prefs.putLong("LevelScore" + gameMode + ":"
          + level.getLevelName(), score);
      prefs.putFloat("LevelRating" + gameMode + ":"
          + level.getLevelName(), rating);
    }
    levels[level.getLevelNumber()].score = score;
    levels[level.getLevelNumber()].rating = rating;
    scoreTracker.submitScore(level.getLevelName(), score, gameMode, scoreHost, scoreKey);
  }

  /**
   * The gem key carries no mode, so a gem collected in any mode counts in all of them.
   */
  public final void saveLevelGem(final LevelScreen level,
      boolean gem) {
    prefs.putBoolean("LevelGem:"
        + level.getLevelName(), gem);
    levels[level.getLevelNumber()].gem = gem;
  }

  /**
   * Builds the upgrade control on layer 1008 with a translucent background and label; it needs
   * font and prefs, so it can only run after the one-time load.
   */
  protected final void addUpgradeButton(String code) {
    upgradeButton = new UpgradeAction(this, code);
    upgradeButton.setSize(0.5f);
    upgradeButton.setLength(0.5f);
    upgradeButton.setLayer(1008);
    upgradeButton.setDrawMode(3);

    final ImageSprite background = new ImageSprite(
        this, R.drawable.powerback);
    background.setAlpha(0.75f);
    background.setSize(0.5f);
    upgradeButton.addChild(background);

    final TextLabel upgradeText = new TextLabel(font);
    upgradeText.setTextSize(0.2f);
    upgradeText.setText("Upgrade");
    upgradeText.setLayer(50);
    upgradeText.setColor(1, 1, 0);
    upgradeText.setAlignment(1, 1);
    upgradeButton.addChild(upgradeText);
    prefs.addOverlay(upgradeButton, 2, 0.3f, 0.3f);
  }

  /**
   * Blocks the calling thread for about 400 ms while forcing collection. Fonts and splash labels
   * are built here so they can be drawn before the real load in onItemRemoved.
   */
  public final void initialize(final RenderContext ctx, final LevelSet levels, final AllLevelsStats stats,
      String appType, String source) {
    // These references must be set before the first frame because the one-time load in
    // onItemRemoved reads all of them.
    this.appType = appType;
    prefs = ctx;
    levelSet = levels;
    allLevels = stats;
    this.source = source;
    
    System.gc();
    System.runFinalization();

    try {
      Thread.sleep(200);
      System.gc();
      System.runFinalization();
      Thread.sleep(200);
    } catch (InterruptedException e) {
    }

    final Typeface face = Typeface.create("sans", Typeface.BOLD);
    final GlyphAtlas font = new GlyphAtlas(face, 100,
        "Space Out");
    font.setTexture(this, BlockIds.titleFont);
    font.setStroke(1, 1, 1, 17);
    font.enableOutline();
    font.setGlow(1, 1, 1, 1, 20, 20);
    font.buildAtlas();
    font.setSpacing(-8);

    final TextLabel titleLabel = new TextLabel(font);
    titleLabel.setTextSize(0.7f);
    titleLabel.setAlignment(1, 1);
    titleLabel.setText("Space Out");
    ctx.addOverlay(titleLabel, 7, -0.1f, 0.0f);
    titleText = titleLabel;
    
    final Typeface normalFace = Typeface.create("sans", Typeface.NORMAL);
    // Only the glyphs needed by the splash texts
    final FontAtlas textFont = new FontAtlas(normalFace,
        "Loading.ZyGmesMucbSpxwhtl\u00a9201- ");
    
    copyrightText = new TextLabel(textFont);
    copyrightText.setTextSize(0.1f);
    copyrightText.setAlignment(1, 1);
    copyrightText.setText("\u00a9 2011-2012 Miso Labs");
    ctx.addOverlay(copyrightText, 7, 0.0f, -0.3f);
    
    loadingText = new TextLabel(textFont);
    loadingText.setTextSize(0.1f);
    loadingText.setAlignment(2, 0);
    loadingText.setText("Loading...");
    ctx.addOverlay(loadingText, 4, 0.1f, 0.1f);

    creditText = new TextLabel(textFont);
    creditText.setTextSize(0.1f);
    creditText.setAlignment(0, 0);
    creditText.setText("Music by Subtle Mango\nwww.subtlemango.example");
    ctx.addOverlay(creditText, 5, 0.1f, 0.1f);

    // Two splash frames are shown before the heavy load; started guards that load so it runs once.
    startupFrames = 2;
    started = false;
  }

  /**
   * Ends the whole process rather than only the activity.
   */
  @Override
  public final void onCleared() {
    System.exit(0);
  }

  /**
   * Per-frame entry point: computes the frame step, runs the one-time load on the first frame
   * after the splash frames, then does shared per-frame work and hands the frame to the handler
   * for the current state.
   */
  @Override
  public final void onItemRemoved(final RenderContext ctx) {
    prefs = ctx;
    long t = ctx.getTime();
    // Replays advance in fixed 40 ms steps
    if (replayMode && (state == 4 || state == 6)) {
      t = lastFrameTime + 40;
    }
    // elapsed is the step passed to every handler; with the fixed replay step it is always 40
    // during replayed play.
    int elapsed = (int) (t - lastFrameTime);
    lastFrameTime = t;
    
    if (startupFrames > 0) {
      startupFrames--;
    } else {
      if (!started) {
        System.gc();
        System.runFinalization();

        try {
          Thread.sleep(200);
          System.gc();
          System.runFinalization();
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        // The splash labels are updated once more, then all references to them are dropped.
        ctx.clearDrawables();
        
        copyrightText.updateTree(ctx, true);
        loadingText.updateTree(ctx, true);
        creditText.updateTree(ctx, true);
        creditText = null;
        loadingText = null;
        copyrightText = null;
        
        // On first run the stored option for showing the Classic mode is set off.
        if (ctx.getBoolean("FirstRun", true)) {
          ctx.putBoolean("ShowModeClassic", false);
        }
        
        expertUnlocked = false;
        
        analytics = GoogleAnalyticsTracker.getInstance();
        analytics.start("UA-00000000-0", this);
        
        Logger.info("App type: " + appType);
        Logger.info("API Level: " + Build.VERSION.SDK_INT);
        if (ctx.getBoolean("FirstRun", true)) {
          analytics.setCustomVar(1, "App Type", appType, 1);
          analytics.setCustomVar(2, "Hardware", Build.MANUFACTURER + " " + Build.MODEL, 1);
          analytics.setCustomVar(3, "API Version", "" + Build.VERSION.SDK_INT, 1);
          ctx.putBoolean("FirstRun", false);
        }
        
        try {
          PackageManager manager = getPackageManager();
          PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

          analytics.setCustomVar(4, "App version", info.versionName, 2);
          Logger.info("App version: " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        analytics.setCustomVar(5, "Source", source, 2);
        
        analytics.trackPageView("/home");

        // fader and scoreTracker must exist before any fade, score query or submission made by
        // loadScores and updateScores below.
        fader = new FadeAnimator();
        scoreTracker = new ScoreManager(ctx,
            appType, source);

        {
          final Typeface face = Typeface.create("sans",
              Typeface.BOLD);
          font = new GlyphAtlas(face, 64,
              "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789. -'\":;,?!&*()=%/");
          configureFont(font);
          font.setSize(0.7f);

          final GlRenderer gl = ctx.getRenderer();

          // Textures are loaded by fixed id before any scene object that names them is built.
          gl.loadTexture(BlockIds.normalMode, Assets.normalModeData, 0);
          gl.loadTexture(BlockIds.expertMode, Assets.expertModeData, 0);
          gl.loadTexture(BlockIds.texture01, Assets.texture01Data, 0);
          gl.loadTexture(BlockIds.texture02, Assets.texture02Data, 0);
          gl.loadTexture(BlockIds.texture03, Assets.texture03Data, 0);
          gl.loadTexture(BlockIds.texture04, Assets.texture04Data, 0);
          gl.loadTexture(BlockIds.texture05, Assets.texture05Data, 0);
          gl.loadTexture(BlockIds.texture06, Assets.texture06Data, 0);
          gl.loadTexture(BlockIds.texture07, Assets.texture07Data, 0);
          gl.loadTexture(BlockIds.titleFont, Assets.titleFontData, 0);
          gl.loadTexture(BlockIds.texture08, Assets.texture08Data, 0);
          gl.loadTexture(BlockIds.texture09, Assets.texture09Data, 0);
          gl.loadTexture(BlockIds.texture10, Assets.texture10Data, 0);
          gl.loadTexture(BlockIds.texture11, Assets.texture11Data, 0);
          gl.loadTexture(BlockIds.texture12, Assets.texture12Data, 0);
          gl.loadTexture(BlockIds.texture13, Assets.texture13Data, 0);
          
          gl.loadTexture(BlockIds.key, Assets.keyData, 0);
          gl.loadTexture(BlockIds.normalColor, Assets.normalColorData, 0);
          gl.loadTexture(BlockIds.expertColor, Assets.expertColorData, 0);
          gl.loadTexture(BlockIds.texture14, Assets.texture14Data, 0);
          gl.loadTexture(BlockIds.texture15, Assets.texture15Data, 0);
          gl.loadTexture(BlockIds.texture16, Assets.texture16Data, 0);
          gl.loadTexture(BlockIds.texture17, Assets.texture17Data, 0);
          gl.loadTexture(BlockIds.texture18, Assets.texture18Data, 0);
          gl.loadTexture(BlockIds.texture19, Assets.texture19Data, 0);
          gl.loadTexture(BlockIds.texture20, Assets.texture20Data, 0);
          gl.loadTexture(BlockIds.texture21, Assets.texture21Data, 0);
          gl.loadTexture(BlockIds.texture22, Assets.texture22Data, 0);
          gl.loadTexture(BlockIds.texture23, Assets.texture23Data, 0);
          gl.loadTexture(BlockIds.texture24, Assets.texture24Data, 0);
          gl.loadTexture(BlockIds.texture25, Assets.texture25Data, 0);
          gl.loadTexture(BlockIds.texture26, Assets.texture26Data, 0);
          gl.loadTexture(BlockIds.texture27, Assets.texture27Data, 0);
          gl.loadTexture(BlockIds.texture28, Assets.texture28Data, 0);
          gl.loadTexture(BlockIds.texture29, Assets.texture29Data, 0);
          
          gl.loadTexture(Assets.icon09, 0, Assets.icon09Data);
          gl.loadTexture(BlockIds.icon01, 0, Assets.icon01Data);
          gl.loadTexture(BlockIds.icon02, 0, Assets.icon02Data);
          gl.loadTexture(Assets.icon10, 0, Assets.icon10Data);
          gl.loadTexture(BlockIds.arrow, 0, Assets.arrowData);
          gl.loadTexture(BlockIds.lock, 0, Assets.lockData);
          gl.loadTexture(BlockIds.music, 0, Assets.musicData);
          gl.loadTexture(BlockIds.off, 0, Assets.offData);
          gl.loadTexture(BlockIds.icon03, 0, Assets.icon03Data);
          gl.loadTexture(BlockIds.play, 0, Assets.playData);
          gl.loadTexture(BlockIds.icon04, 0, Assets.icon04Data);
          gl.loadTexture(BlockIds.icon05, 0, Assets.icon05Data);
          gl.loadTexture(BlockIds.sound, 0, Assets.soundData);
          gl.loadTexture(BlockIds.icon06, 0, Assets.icon06Data);
          gl.loadTexture(BlockIds.icon07, 0, Assets.icon07Data);
          gl.loadTexture(Assets.icon11, 0, Assets.icon11Data);
          gl.loadTexture(BlockIds.quit, 0, Assets.quitData);
          gl.loadTexture(BlockIds.icon08, 0, Assets.icon08Data);
          gl.loadTexture(BlockIds.vibrate, 0, Assets.vibrateData);
          gl.loadTexture(BlockIds.endStar, 0, Assets.endStarData);
          gl.loadTexture(Assets.icon12, 0, Assets.icon12Data);

          gl.preloadTexture(BlockIds.glass);
          gl.preloadTexture(Assets.arrowTexture);

          // A stored Classic mode is turned back into Normal at launch and saved that way.
          gameMode = ctx.getInt("CurrentGameMode", 1);
          if (gameMode == 0) {
            gameMode = 1;
            ctx.putInt("CurrentGameMode", gameMode);
          }
          
          levelCount = levelSet.size();
          // The first launch grants two extra unlocked levels, guarded by LevelsOpen: a new
          // install starts at 1 and becomes 3, capped at levelCount.
          unlockedLevels = ctx.getInt("UnlockLevel", 1);

          if (!ctx.getBoolean("LevelsOpen", false)) {
            unlockedLevels += 2;
            ctx.putBoolean("LevelsOpen", true);
          }
          if (unlockedLevels > levelCount) {
            unlockedLevels = levelCount;
          }
          
          ctx.putInt("UnlockLevel", unlockedLevels);
          // A stored level beyond the unlocked range, including the summary page value levelCount
          // + 1, is clamped to the last unlocked level.
          level = ctx.getInt("CurrentLevel", 1);
          if (level > unlockedLevels) {
            level = unlockedLevels;
          }
          
          levels = new LevelInfo[levelCount + 1];
          for (int i = 1; i <= levelCount; i++) {
            levels[i] = new LevelInfo(this);
            levels[i].name = levelSet.getLabel(i);
            levels[i].hint = levelSet.getHint(i);
            levels[i].gem = ctx.getBoolean("LevelGem:"
                + levels[i].name, false);
            levels[i].gemType = -1;
          }

          if (!ctx.getBoolean("CopiedScores", false)) {
              copyScores(ctx);
              ctx.putBoolean("CopiedScores", true);
            }
          // Scores must be loaded before updateScores totals them and before the first level shows
          // its score.
          loadScores(ctx);
          updateScores();

          currentLevel = levelSet.build(ctx.getRenderer(), level);
          currentLevel.startLevel(ctx, gameMode, true, true, showHints);
          currentLevel.setScore(levels[level].score);
          currentLevel.setGem(levels[level].gem);
          ctx.getWorld().addChild(currentLevel);

          currentSprite = currentLevel.getHud();

          // levelView starts with only the current page; updateScroll adds neighbours to it.
          levelView = new SceneNode(currentSprite);
          ctx.addOverlay(levelView, 7, 0, 0);

          modeIcon = new SphereMesh(normalModeIcon, normalModeIcon, new float[] {
              0, 3, 3, 3, 3, 0, 0, 0,
              0, 3, 3, 3, 3, 0f, 0f, 0f
          });
          modeIcon.setSize(5.0f);
          ctx.setOverlay(modeIcon);

          soundOn = ctx.getBoolean("Sound", true);
          musicOn = ctx.getBoolean("Music", true);
          vibrateOn = ctx.getBoolean("Vibrate", true);

          // The sound manager is static and shared; stored sound and music settings are applied
          // before anything plays.
          soundPlayer = SoundManager.install(this);

          if (!soundOn) {
            soundPlayer.suspend();
          }

          if (!musicOn) {
            soundPlayer.disableMusic();
          }
          
          hud = new HudScreen(ctx, this);

        }

        // The title built in initialize is realigned and placed in the menu layout.
        titleText.setAlignment(0, 2);
        ctx.addOverlay(titleText, 1, 0.1f, 0.0f);

        final ImageSprite basicLeftArrow = new ImageSprite(
            this, BlockIds.arrow);
        basicLeftArrow.setSize(1f);
        basicLeftArrow.flip();
        leftArrow = new SegmentCollider(basicLeftArrow);
        leftArrow.setSize(0.25f);
        // Layers 1000 to 1009 given to the controls are the frame values that tap events carry,
        // which the handlers compare against.
        leftArrow.setLayer(1000);
        leftArrow.setLength(1);
        ctx.addOverlay(leftArrow, 8, 0.2f, 0.0f);

        final ImageSprite basicRightArrow = new ImageSprite(
            this, BlockIds.arrow);
        basicRightArrow.setSize(1f);
        rightArrow = new SegmentCollider(basicRightArrow);
        rightArrow.setSize(0.25f);
        rightArrow.setLayer(1001);
        rightArrow.setLength(1);
        
        final ImageSprite lockSprite = new ImageSprite(
            this, BlockIds.lock);
        lockSprite.setSize(0.85f);
        lockSprite.setOffset(-0.1f, 0);
        lockSprite.setLayer(1);
        rightArrow.addChild(lockSprite);

        final ImageSprite endStarSprite = new ImageSprite(
            this, BlockIds.endStar);
        endStarSprite.setSize(1.3f);
        endStarSprite.setOffset(-0.15f, 0);
        endStarSprite.setVisible(false);
        rightArrow.addChild(endStarSprite);

        ctx.addOverlay(rightArrow, 9, 0.2f, 0.0f);

        playButton = new SegmentCollider();

        final ImageSprite playSprite = new ImageSprite(
            this, BlockIds.play);
        playSprite.setSize(1.0f);
        playButton.addChild(playSprite);
        playButton.setLength(1.2f);
        playButton.setLayer(1002);
        playButton.setSize(0.35f);
        ctx.addOverlay(playButton, 6,
            0.6f, 0.3f);

        final ImageSprite pauseSprite = new ImageSprite(
            this, BlockIds.quit);
        pauseSprite.setSize(1.0f);
        pauseButton = new SegmentCollider();
        pauseButton.addChild(pauseSprite);
        pauseButton.setLength(1.2f);
        pauseButton.setLayer(1007);
        pauseButton.setSize(0.35f);
        // The pause-screen quit control starts hidden; updateButtons shows it only in state 5.
        pauseButton.setVisible(false);
        ctx.addOverlay(pauseButton, 4, 0.3f, 0.3f);

        final ImageSprite soundSprite = new ImageSprite(
            this, BlockIds.sound);
        soundSprite.setSize(1.0f);
        soundButton = new SegmentCollider();
        soundButton.addChild(soundSprite);

        final ImageSprite soundOffSprite = new ImageSprite(
            this, BlockIds.off);
        soundOffSprite.setSize(1.0f);
        // Each off overlay starts visible when its setting is off, matching what the toggles
        // maintain.
        soundOffSprite.setVisible(!soundOn);
        soundOffSprite.setLayer(1);
        soundButton.addChild(soundOffSprite);
        soundButton.setLength(1.2f);
        soundButton.setLayer(1004);
        soundButton.setSize(0.3f);
        ctx.addOverlay(soundButton, 5, 0.2f, 0.2f);

        final ImageSprite musicSprite = new ImageSprite(
            this, BlockIds.music);
        musicSprite.setSize(1.0f);
        musicButton = new SegmentCollider();
        musicButton.addChild(musicSprite);

        final ImageSprite musicOffSprite = new ImageSprite(
            this, BlockIds.off);
        musicOffSprite.setSize(1.0f);
        musicOffSprite.setVisible(!musicOn);
        musicOffSprite.setLayer(1);
        musicButton.addChild(musicOffSprite);
        musicButton.setLength(1.2f);
        musicButton.setLayer(1005);
        musicButton.setSize(0.3f);
        
        ctx.addOverlay(musicButton, 5, 0.5f, 0.2f);

        final ImageSprite vibrateSprite = new ImageSprite(
            this, BlockIds.vibrate);
        vibrateSprite.setSize(1.0f);
        vibrateButton = new SegmentCollider();
        vibrateButton.addChild(vibrateSprite);

        final ImageSprite vibrateOffSprite = new ImageSprite(
            this, BlockIds.off);
        vibrateOffSprite.setSize(1.0f);
        vibrateOffSprite.setVisible(!vibrateOn);
        vibrateOffSprite.setLayer(1);
        vibrateButton.addChild(vibrateOffSprite);
        vibrateButton.setLength(1.2f);
        vibrateButton.setLayer(1006);
        vibrateButton.setSize(0.3f);
        ctx.addOverlay(vibrateButton, 5, 0.8f, 0.2f);
      
        modeButton = new SegmentCollider();
        
        TextLabel modeText = new TextLabel(font);
        modeText.setText("Mode:");
        modeText.setTextSize(0.15f);
        modeText.setAlignment(0, 1);
        modeText.setOffset(-0.25f, 0.125f);
        modeButton.addChild(modeText);
              
        modeLabel = new TextLabel(font);
        if (gameMode == 2) {
          modeLabel.setText("Expert");
          modeIcon.setTextures(expertModeIcon, expertModeIcon);
          modeColor = expertModeColor;
        } else if (gameMode == 0) {
          modeLabel.setText("Classic");
          modeIcon.setTextures(normalModeIcon, normalModeIcon);
          modeColor = normalModeColor;
        } else {
          modeLabel.setText("Normal");
          modeIcon.setTextures(normalModeIcon, normalModeIcon);
          modeColor = normalModeColor;
        }
        modeLabel.setTextSize(0.25f);
        modeLabel.setAlignment(0, 1);
        modeLabel.setOffset(-0.25f, 0.0f);
        modeButton.addChild(modeLabel);
        
        // The mode button is initialised after its two labels are added and before it is sized and
        // placed.
        modeButton.init();
        modeButton.setLayer(1009);
        modeButton.setSize(0.8f);
        ctx.addOverlay(modeButton, 5, 1.2f, 0.2f);
        
        // Runs once now that every control updateButtons touches exists.
        updateButtons();

        soundPlayer.load(Assets.effect01);
        soundPlayer.load(Assets.effect02);
        soundPlayer.load(Assets.effect03);
        soundPlayer.load(Assets.effect04);
        soundPlayer.load(Assets.effect05);
        soundPlayer.load(Assets.effect06);
        soundPlayer.load(Assets.effect07);
        soundPlayer.load(Assets.effect08);
        
        soundPlayer.load(Assets.effect09);
        soundPlayer.load(Assets.effect10);
        soundPlayer.load(Assets.effect11);
        
        soundPlayer.load(Assets.effect12);
        soundPlayer.load(Assets.gameOver);
        soundPlayer.load(Assets.effect13);
        soundPlayer.load(Assets.click);
        soundPlayer.load(Assets.effect14);
        soundPlayer.load(Assets.effect15);
        soundPlayer.load(Assets.effect16);
        soundPlayer.load(Assets.effect17);
        soundPlayer.load(Assets.effect18);
        soundPlayer.load(Assets.effect19);
        
        soundPlayer.load(Assets.buzz);

        soundPlayer.load(Assets.effect20);
        soundPlayer.load(Assets.effect21);
        soundPlayer.load(Assets.effect22);
        soundPlayer.load(Assets.effect23);
        soundPlayer.load(Assets.effect24);
        soundPlayer.load(Assets.effect25);

        // The context is started only after all textures, sounds and controls are in place, and
        // the subclass hook follows.
        ctx.start();
        onGameStarted();

        System.gc();
        System.runFinalization();

        try {
          Thread.sleep(200);
          System.gc();
          System.runFinalization();
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        
        // Menu music starts after the load so it is not cut by the pauses above.
        soundPlayer.playMusic(Assets.menuMusic);
        soundPlayer.startMusicPlayer();
        soundPlayer.setMusicTargets(0.8f, 0.8f, 0.25f);
        started = true;
        if (musicOn && messageCount++ < 4) {
          hud.showMessage(fader, "Subtle Mango: Saturantor");
        }
      }

      // From here on the work runs every frame after the load: sound, the flag check, the title
      // animation and fades.
      soundPlayer.update();
      updateAppType();

      hud.hideTitle(elapsed);
      fader.update();

      // The screen may sleep on the menu and while paused, but is kept awake in every other state.
      if (state == 5 || state == 0) {
        ctx.setKeepAwake(false);
      } else {
        ctx.setKeepAwake(true);
      }

      // During replay updatePlayback drives the messages and buttons with recorded time, so they
      // are skipped here.
      if (state != 6) {
        hud.updateMessageQueue(t);
        hud.tickMessageTimer(elapsed, fader);
        updateButtons();
      }
      
      // Tilt input is off only on the menu.
      if (state == 6) {
        ctx.setTiltEnabled(true);
        updatePlayback(ctx);
      } else if (state == 0) {
        ctx.setTiltEnabled(false);
        handleMenuInput(ctx);
      } else {
        ctx.setTiltEnabled(true);
        handleFrame(ctx, t, elapsed);
      }
    }

    // Hold replay frames to at least 25 ms
    if (replayMode && state == 4) {
      // Each replayed play frame waits until at least 25 ms past its frame time before returning,
      // polling in 1 ms sleeps.
      while (ctx.getTime() < 25 + t) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
        }
      }
      return;
    }
  }
}
