/*
 * Builds and drives the in-game overlay: score and multiplier, power-up timers, gravity arrows,
 * the pending power-up icon, two spinning hint panels, a queued one-line message, and the
 * level-complete results panel. The constructor creates every node once and registers the
 * top-level groups with the renderer; after that, only visibility, alpha, text, position and
 * orientation change. reset prepares a new attempt, and update runs each frame, driving power-up
 * polling through elapsedTime, hintTime and nextTickTime, while collectPending consumes what was
 * polled. updateGravity smooths gravity into gravityVector, which isGravityDown compares with
 * gravityDirection. showResults must run before updateLevelComplete and tryAdvance, which share
 * resultsStartTime and finished, and messages pass from pushMessage through a ten-slot builder
 * queue that updateMessageQueue drains.
 */
package com.mironia.SpaceOut;

import android.content.Context;
import android.graphics.Typeface;
import com.mironia.Z3DLib.GeometryUtil;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.TextBuilder;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.scene.GlyphAtlas;
import com.mironia.Z3DLib.scene.ImageSprite;
import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;
import com.mironia.Z3DLib.scene.TextLabel;

/**
 * Heads up display (HUD) elements, including on screen level gui as well as pause / death / level complete screen
 *
 */
public final class HudScreen {

    /**
     * Milliseconds left of the icon flash after a power-up fires; collectPending sets it to 2000
     * and update counts it down by frame time.
     */
    private int flashTimer;
    private TextLabel titleLabel;
    private GlyphAtlas numberFont;
    private TextLabel scoreLabel;
    private TextLabel multiplierLabel;
    private SceneNode multiplierRow;
    private SceneNode multiplierFlash;
    private TextLabel slowdownLabel;
    private SceneNode slowdownGroup;
    private TextLabel pullLabel;
    private SceneNode pullGroup;
    private TextLabel freezeLabel;
    private SceneNode freezeGroup;
    private SceneNode scoreGroup;
    private TextLabel timeBonusLabel;
    private SceneNode overlayGroup;
    private TextLabel headlineLabel;
    private TextLabel subtitleLabel;
    private TextLabel tapPromptLabel;
    private SceneNode messageGroup;
    private SceneNode timerGroup;
    /**
     * Meteor icon beside the time bonus; setMeteorSize shows or hides it, and update moves it
     * every frame.
     */
    private Meteor spinAnimation;
    private SceneNode spinGroup;
    private SceneNode starGroup;
    private Meteor celebrationSpin;
    private TextLabel unlockLabel;
    private SpinningBlock iconHintPanel;
    private SpinningBlock gravityHintPanel;
    private ImageSprite gravityArrow;
    private ImageSprite gravityIndicator;
    private SceneNode pendingEffectGroup;
    private QuadGrid pendingEffect;
    private SceneNode levelCompletePanel;
    private TextLabel baseScoreLabel;
    private TextLabel timeUnitsLabel;
    private TextLabel highScoreLabel;
    private TextLabel highScoreCaption;
    private TextLabel levelCompleteLabel;
    private TextLabel hintLabelTop;
    private TextLabel hintLabelBottom;
    private TextLabel remainingTimeLabel;
    private ComboIndicator bonusCounter;
    private TextLabel messageLabel;
    private String rendererName;
    /**
     * Target direction for the alignment bars; isGravityDown measures the smoothed gravityVector
     * against it, and resetGravity puts it back to straight down.
     */
    private Vec3 gravityDirection;
    /**
     * Smoothed gravity, eased toward the raw value by updateGravity; it starts pointing down, like
     * gravityDirection.
     */
    private Vec3 gravityVector = new Vec3(0, -1, 0);
    /**
     * Chooses which hint label shows queued messages: true means hintLabelBottom, false means
     * hintLabelTop. updateMenuState sets it.
     */
    private boolean altLabel = false;
    private boolean resultsSoundPlayed;
    private boolean finished;
    /**
     * Value of elapsedTime at which update next asks the level for a power-up; it moves forward on
     * a fixed tick grid.
     */
    private long nextTickTime;
    private boolean wasTouchHeld = false;
    /**
     * Renderer time when showResults ran; every fade and the bonus countdown in
     * updateLevelComplete are measured from it, and tryAdvance and updateMenuState read it too.
     */
    private long resultsStartTime;
    private long basePoints;
    private float timeBonusUnits;
    private long highScore;
    /**
     * Value of elapsedTime at which a power-up becomes ready; reset sets 10000, and collectPending
     * sets it 10 s past the current elapsedTime.
     */
    private long hintTime;
    private boolean announced;
    /**
     * Milliseconds until the next tick sound during the bonus countdown; showResults sets 0 so the
     * first tick plays at once.
     */
    private int alarmTimer;
    private int lastMultiplier;
    /**
     * Meteor size for this level, where -1 means the level has no meteor; setMeteorSize,
     * showResults and updateLevelComplete all test that value.
     */
    private int meteorSize;
    /**
     * Result of the unlock check in showResults (1, 2 or 3); updateLevelComplete picks the extra
     * message from it.
     */
    private int unlockType;
    /**
     * Milliseconds until "Tap screen for menu" is queued again once the results have finished.
     */
    private int menuCountdown;
    /**
     * Seconds left of the multiplier flash, counting from 2 to 0; while it is above 0,
     * setPointsLabel leaves the flash node where it is.
     */
    private float boostTimer;
    /**
     * Position along the orbitPoints colour path, counted in segments; its whole part picks the
     * segment and its fraction blends between the two ends.
     */
    private float spinPhase;
    /**
     * When true, showResults stores a score of 0 and clears the gem instead of saving the total;
     * reset sets it back to false.
     */
    private boolean cancelled;
    private boolean arrowHinted;
    private boolean arrowStarted;
    private boolean hintShown;
    /**
     * Power-up type waiting to be collected, where 0 means none; update fills it from the level,
     * and collectPending consumes it.
     */
    private int pendingPowerup;
    /**
     * Type of the last collected power-up, shown by the 2 s flash in update.
     */
    private int lastPowerup;
    /**
     * Message queue with index 0 as the head that is on screen; the builders are reused by
     * rotation, never replaced.
     */
    private StringBuilder[] messageBuffers = new StringBuilder[10];
    /**
     * Number of queued messages, from 0 to 10.
     */
    private int queueSize = 0;
    /**
     * Time at which the head message began showing; updateMessageQueue fades and drops the head
     * based on this time.
     */
    private long messageTime = 0;
    /**
     * Scratch builder shared by every method that formats label text; each use clears it first,
     * and the label copies from it.
     */
    private TextBuilder textBuilder = new TextBuilder();

    /**
     * Six RGB triples form five segments of a colour loop for the multiplier label; the first and
     * last triples are equal, so the cycle wraps without a jump.
     */
    private static final float[] orbitPoints = {1, 0, 0,
                                                1, 1, 0,
                                                0, 1, 0,
                                                0, 1, 1,
                                                1, 0, 1,
                                                1, 0, 0};
    /**
     * Milliseconds of play since reset, summed from frameDelta in update; hintTime and
     * nextTickTime are compared with it.
     */
    private long elapsedTime;
    /**
     * Milliseconds before messageLabel fades out; showMessage sets it, and tickMessageTimer counts
     * it down.
     */
    private int messageLabelTimer;
    /**
     * Counts collectPending calls that found nothing pending; a collected power-up and reset set
     * it back to 0.
     */
    private int idleCounter = 0;

    /**
     * Orders the three power-up timer rows by time left: the longest is at y 0, then -0.2 and
     * -0.4. On ties the pull row takes first place, and slowdown comes before freeze below.
     */
    private void layoutTimerGroups() {
        // Rows that are hidden still get a slot. For example, with freeze 5, slowdown 0 and pull
        // 0, freeze goes at 0; since slowdown > pull is false, pull takes -0.2 and slowdown -0.4.
        if (freezeTime > slowdownTime && freezeTime > pullTime) {
            freezeGroup.setPosition(0.0f, 0.0f);
            if (slowdownTime > pullTime) {
                slowdownGroup.setPosition(0.0f, -0.2f);
                pullGroup.setPosition(0.0f, -0.4f);
            } else {
                pullGroup.setPosition(0.0f, -0.2f);
                slowdownGroup.setPosition(0.0f, -0.4f);
            }
        } else if (slowdownTime > freezeTime && slowdownTime > pullTime) {
            slowdownGroup.setPosition(0.0f, 0.0f);
            if (freezeTime > pullTime) {
                freezeGroup.setPosition(0.0f, -0.2f);
                pullGroup.setPosition(0.0f, -0.4f);
            } else {
                pullGroup.setPosition(0.0f, -0.2f);
                freezeGroup.setPosition(0.0f, -0.4f);
            }
        } else {
            pullGroup.setPosition(0.0f, 0.0f);
            if (freezeTime > slowdownTime) {
                freezeGroup.setPosition(0.0f, -0.2f);
                slowdownGroup.setPosition(0.0f, -0.4f);
            } else {
                slowdownGroup.setPosition(0.0f, -0.2f);
                freezeGroup.setPosition(0.0f, -0.4f);
            }
        }
    }
    /**
     * Creates every HUD node and registers each top-level group with renderer.addOverlay; textFont
     * is built from a wide character set for prose, and numberFont from a narrow set used for
     * numbers and a few titles.
     */
    public HudScreen(RenderContext renderer, Context androidContext) {
        this.rendererName = renderer.getRenderer().getRendererName();
        // Ten builders of capacity 100 are made up front, so pushMessage and updateMessageQueue
        // only reset and refill them.
        for (int i = 0; i < 10; i++) {
            messageBuffers[i] = new StringBuilder(100);
        }

        Typeface mainFont = Typeface.create("sans", Typeface.NORMAL);
        final GlyphAtlas textFont = new GlyphAtlas(mainFont, 72.0f, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.:!,- (%)");
        SpaceOut.configureFont(textFont);
        titleLabel = new TextLabel(textFont);
        titleLabel.setTextSize(0.08f);

        titleLabel.setAlignment(1, 0);
        titleLabel.setVisible(false);
        renderer.addOverlay(titleLabel, 6, 0.0f, 0.05f);

        Typeface boldFont = Typeface.create("sans", Typeface.BOLD);
        numberFont = new GlyphAtlas(boldFont, 72.0f, "0123456789 +xs,:.(%)POWERU!Gravity");
        SpaceOut.configureFont(numberFont);
        scoreLabel = new TextLabel(numberFont);
        scoreLabel.setTextSize(0.15f);

        scoreLabel.setAlignment(0, 2);
        scoreLabel.setColor(1, 1, 1);

        // The same multiplierLabel is added to both multiplierRow and multiplierFlash; the flash
        // node starts fully transparent, and update scales and fades it during a boost.
        multiplierLabel = new TextLabel(numberFont);
        multiplierLabel.setTextSize(0.15f);

        multiplierLabel.setAlignment(0, 2);
        multiplierLabel.setColor(1, 1, 1);

        multiplierRow = new SceneNode();
        multiplierRow.addChild(multiplierLabel);

        multiplierFlash = new SceneNode();
        multiplierFlash.addChild(multiplierLabel);
        multiplierFlash.setAlpha(0.0f);
        multiplierFlash.setOriginXY(0.0f, 0.0f);

        // scoreGroup starts hidden, and updateMenuState fades it in and out together with the
        // other in-play groups.
        scoreGroup = new SceneNode();
        scoreGroup.addChild(multiplierRow);
        scoreGroup.addChild(scoreLabel);
        scoreGroup.addChild(multiplierFlash);
        scoreGroup.setVisible(false);
        renderer.addOverlay(scoreGroup, 1, 0.05f, 0.05f);

        timeBonusLabel = new TextLabel(numberFont);
        timeBonusLabel.setTextSize(0.15f);

        timeBonusLabel.setAlignment(2, 2);
        timeBonusLabel.setColor(1, 1, 1);
        renderer.addOverlay(timeBonusLabel, 3, 0.2f, 0.05f);

        // reset and setMeteorSize set the size and visibility later; here it only starts hidden.
        spinAnimation = new Meteor(0.0f, 0.0f);
        spinAnimation.setVisible(false);
        spinAnimation.setSize(0.1f);
        spinAnimation.reset();
        spinGroup = new SceneNode(spinAnimation);
        renderer.addOverlay(spinGroup, 3, 0.3f, 0.125f);

        slowdownLabel = new TextLabel(numberFont);
        slowdownLabel.setTextSize(0.1f);

        slowdownLabel.setAlignment(0, 2);
        slowdownLabel.setColor(1, 1, 1);

        slowdownLabel.setPosition(0.2f, -0.025f);

        slowdownGroup = new SceneNode();
        slowdownGroup.addChild(slowdownLabel);
        // The three timer rows are built the same way: a label at (0.2, -0.025) and a power-up
        // sheet icon at 75% alpha. Only the icon frame differs (1 for slowdown, 4 for pull, 6 for
        // freeze), and the timerIcon variable is reused for each new QuadGrid.
        QuadGrid timerIcon = new QuadGrid(renderer.getRenderer(), BlockIds.POWERUP_SHEET, 4, 2, false);
        timerIcon.setFrame(1);
        timerIcon.setSize(0.2f);
        timerIcon.setPosition(0.1f, -0.08f);
        timerIcon.setAlpha(0.75f);
        slowdownGroup.addChild(timerIcon);
        slowdownGroup.setVisible(false);

        pullLabel = new TextLabel(numberFont);
        pullLabel.setTextSize(0.1f);

        pullLabel.setAlignment(0, 2);
        pullLabel.setColor(1, 1, 1);

        pullLabel.setPosition(0.2f, -0.025f);

        pullGroup = new SceneNode();
        pullGroup.addChild(pullLabel);
        timerIcon = new QuadGrid(renderer.getRenderer(), BlockIds.POWERUP_SHEET, 4, 2, false);
        timerIcon.setSize(0.2f);
        timerIcon.setFrame(4);
        timerIcon.setPosition(0.1f, -0.08f);
        timerIcon.setAlpha(0.75f);
        pullGroup.addChild(timerIcon);
        pullGroup.setVisible(false);

        freezeLabel = new TextLabel(numberFont);
        freezeLabel.setTextSize(0.1f);

        freezeLabel.setAlignment(0, 2);
        freezeLabel.setColor(1, 1, 1);

        freezeLabel.setPosition(0.2f, -0.025f);

        freezeGroup = new SceneNode();
        freezeGroup.addChild(freezeLabel);
        timerIcon = new QuadGrid(renderer.getRenderer(), BlockIds.POWERUP_SHEET, 4, 2, false);
        timerIcon.setSize(0.2f);
        timerIcon.setFrame(6);
        timerIcon.setPosition(0.1f, -0.08f);
        timerIcon.setAlpha(0.75f);
        freezeGroup.addChild(timerIcon);
        freezeGroup.setVisible(false);
        // Container for the three rows, which layoutTimerGroups moves to y 0, -0.2 and -0.4 inside
        // it.
        timerGroup = new SceneNode();

        timerGroup.addChild(slowdownGroup);
        timerGroup.addChild(pullGroup);
        timerGroup.addChild(freezeGroup);
        renderer.addOverlay(timerGroup, 1, 0.05f, 0.25f);

        headlineLabel = new TextLabel(textFont);
        headlineLabel.setTextSize(0.3f);

        headlineLabel.setAlignment(1, 1);
        subtitleLabel = new TextLabel(textFont);
        subtitleLabel.setTextSize(0.1f);

        subtitleLabel.setAlignment(1, 1);
        // subtitleLabel and tapPromptLabel share this spot, and updateGravity shows exactly one of
        // them, depending on isGravityDown.
        subtitleLabel.setPosition(0.0f, -0.15f);
        tapPromptLabel = new TextLabel(textFont);
        tapPromptLabel.setTextSize(0.1f);

        tapPromptLabel.setAlignment(1, 1);
        tapPromptLabel.setPosition(0.0f, -0.15f);
        tapPromptLabel.setText("Align with bars to continue");
        tapPromptLabel.setColor(1.0f, 0, 0);
        tapPromptLabel.setVisible(false);

        messageGroup = new SceneNode();
        messageGroup.addChild(headlineLabel);
        messageGroup.addChild(subtitleLabel);
        messageGroup.addChild(tapPromptLabel);

        messageGroup.setSize(1.2f);

        messageGroup.setLayer(3);

        messageGroup.setRotation(0.0f, 0.0f, 3.0f);
        renderer.addOverlay(messageGroup, 7, 0.0f, 0.0f);

        // Two bars at y +0.3 and -0.3 frame the alignment target; setGravityDirection and
        // resetGravity orient them, updateGravity colours them, and setHintText shows them.
        overlayGroup = new SceneNode();
        ImageSprite arrowUp = new ImageSprite(androidContext, Assets.BAR);
        arrowUp.setSize(1.0f, 0.125f);
        arrowUp.setPosition(0, 0.3f);

        ImageSprite arrowDown = new ImageSprite(androidContext, Assets.BAR);
        arrowDown.setSize(1.0f, 0.125f);
        arrowDown.setPosition(0, -0.3f);
        overlayGroup.addChild(arrowUp);
        overlayGroup.addChild(arrowDown);

        overlayGroup.setOriginXY(0, 0.06f);

        overlayGroup.setAlpha(0.5f);
        overlayGroup.setVisible(false);

        overlayGroup.setLayer(3);

        overlayGroup.setRotation(0.0f, 0.0f, 3.0f);
        renderer.addOverlay(overlayGroup, 7, 0.0f, 0.0f);
        // gravityArrow and gravityIndicator both use the arrow image and turn with raw gravity in
        // updateGravity; the arrow is a faint yellow on layer 0, and the indicator a brighter
        // white on layer 1.
        gravityArrow = new ImageSprite(androidContext, BlockIds.ARROW);
        gravityArrow.setSize(0.2f);

        gravityArrow.setTint(1, 1, 0.0f, 0.25f);

        gravityArrow.setOriginXY(0.0f, 0.5f);
        gravityArrow.setRotation(0.0f, 0.0f, -60.0f);

        gravityArrow.setLayer(0);
        renderer.addOverlay(gravityArrow, 5, 0.2f, 0.2f);
        gravityIndicator = new ImageSprite(androidContext, BlockIds.ARROW);
        gravityIndicator.setSize(0.2f);

        gravityIndicator.setTint(1, 1, 1, 0.75f);

        gravityIndicator.setOrigin(0.0f, 0.5f, 1.0f);

        gravityIndicator.setLayer(1);
        renderer.addOverlay(gravityIndicator, 5, 0.2f, 0.2f);

        // Icon for the pending power-up, nested in a SegmentCollider and then a SceneNode;
        // updateGravity turns the outer node with the smoothed gravity, and updatePendingEffect
        // and update set the icon's frame, size and alpha.
        pendingEffect = new QuadGrid(renderer.getRenderer(), BlockIds.POWERUP_SHEET, 4, 2, false);
        pendingEffect.setAlpha(0.75f);

        SegmentCollider colliderGroup = new SegmentCollider();
        colliderGroup.addChild(pendingEffect);
        colliderGroup.setLayer(1003);
        colliderGroup.setSize(0.5f);
        colliderGroup.setLength(1.0f);

        pendingEffectGroup = new SceneNode(colliderGroup);
        renderer.addOverlay(pendingEffectGroup, 2, 0.3f, 0.3f);

        // Results panel; showResults hides each child, updateLevelComplete fades them in on a
        // timeline, and updateMenuState hides the whole panel.
        levelCompletePanel = new SceneNode();
        levelCompletePanel.setVisible(false);
        baseScoreLabel = new TextLabel(numberFont);
        baseScoreLabel.setTextSize(0.2f);
        baseScoreLabel.setAlignment(2, 1);
        baseScoreLabel.setPosition(1.0f, 0.1f);
        baseScoreLabel.setColor(1, 0.65f, 0);

        timeUnitsLabel = new TextLabel(numberFont);
        timeUnitsLabel.setTextSize(0.2f);

        timeUnitsLabel.setAlignment(0, 1);
        timeUnitsLabel.setPosition(-1.0f, 0.1f);
        timeUnitsLabel.setColor(1.0f, 0.65f, 0);

        // During results, this label shows the running total, while highScoreCaption below it
        // shows the stored best.
        highScoreLabel = new TextLabel(numberFont);
        highScoreLabel.setTextSize(0.3f);
        highScoreLabel.setAlignment(1, 1);
        highScoreLabel.setPosition(-0.05f, -0.25f);
        highScoreLabel.setColor(1.0f, 0.65f, 0);

        highScoreCaption = new TextLabel(textFont);
        highScoreCaption.setTextSize(0.2f);
        highScoreCaption.setAlignment(1, 1);
        highScoreCaption.setPosition(0.0f, -0.625f);
        highScoreCaption.setColor(1, 1, 1);

        // Meteor shown on the results panel next to unlockLabel; its init result is added to the
        // total in showResults and at the end of the countdown.
        celebrationSpin = new Meteor(-0.9f, -0.05f);
        celebrationSpin.setSize(0.175f);
        celebrationSpin.reset();

        unlockLabel = new TextLabel(numberFont);
        unlockLabel.setTextSize(0.2f);
        unlockLabel.setAlignment(2, 1);
        unlockLabel.setPosition(1.0f, -0.05f);
        unlockLabel.setColor(1.0f, 0.65f, 0);

        starGroup = new SceneNode();
        starGroup.addChild(celebrationSpin);
        starGroup.addChild(unlockLabel);
        levelCompletePanel.addChild(baseScoreLabel);
        levelCompletePanel.addChild(timeUnitsLabel);
        levelCompletePanel.addChild(starGroup);
        levelCompletePanel.addChild(highScoreLabel);
        levelCompletePanel.addChild(highScoreCaption);
        levelCompleteLabel = new TextLabel(textFont);
        levelCompleteLabel.setTextSize(0.3f);

        levelCompleteLabel.setAlignment(1, 1);
        levelCompleteLabel.setColor(1, 1, 1);
        levelCompleteLabel.setText("Level Complete");

        levelCompleteLabel.setPosition(0.0f, 0.5f);
        levelCompletePanel.addChild(levelCompleteLabel);

        remainingTimeLabel = new TextLabel(textFont);
        remainingTimeLabel.setTextSize(0.15f);

        remainingTimeLabel.setAlignment(0, 1);
        remainingTimeLabel.setColor(1, 1, 1);
        remainingTimeLabel.setText("Remaining time bonus");

        remainingTimeLabel.setPosition(-1, 0.25f);
        levelCompletePanel.addChild(remainingTimeLabel);
        bonusCounter = new ComboIndicator(androidContext);

        bonusCounter.setSize(0.2f);
        bonusCounter.setPosition(0.0f, -0.45f);
        levelCompletePanel.addChild(bonusCounter);

        renderer.addOverlay(levelCompletePanel, 7, 0.0f, 0.0f);

        // hintLabelTop and hintLabelBottom always receive the same text; altLabel decides which is
        // visible, and they sit in different overlay slots.
        hintLabelTop = new TextLabel(textFont);
        hintLabelTop.setTextSize(0.15f);

        hintLabelTop.setAlignment(1, 1);
        hintLabelTop.setColor(1, 1, 1);
        hintLabelTop.setText("");

        renderer.addOverlay(hintLabelTop, 6, 0.0f, 0.2f);
        hintLabelBottom = new TextLabel(textFont);

        hintLabelBottom.setTextSize(0.15f);
        hintLabelBottom.setAlignment(1, 1);
        hintLabelBottom.setColor(1, 1, 1);

        hintLabelBottom.setText("");
        renderer.addOverlay(hintLabelBottom, 7, 0.0f, 0.0f);

        // Hint panel for tapping the power-up icon; update opens it with init, collectPending
        // calls restart, and updateMenuState and reset call reset.
        iconHintPanel = new SpinningBlock(-0.7f, -0.7f, 1.0f, 0.7f);

        iconHintPanel.setHiddenPosition(-1, 0.2f);
        iconHintPanel.setTilt(-0.6f);

        TextLabel iconHintText = new TextLabel(textFont);

        iconHintText.setTextSize(0.15f);
        iconHintText.setText("Tap icon to activate\n(hold then release\nfor easier selection)");

        iconHintText.setPosition(-0.02f, -0.15f);
        iconHintText.setAlignment(1, 1);
        iconHintPanel.addChild(iconHintText);
        TextLabel iconHintTitle = new TextLabel(numberFont);

        iconHintTitle.setTextSize(0.25f);
        iconHintTitle.setText("POWER UP!");
        iconHintTitle.setColor(1, 0.65f, 0);
        iconHintTitle.setPosition(-0.02f, 0.2f);

        iconHintTitle.setAlignment(1, 1);
        iconHintPanel.addChild(iconHintTitle);
        renderer.addOverlay(iconHintPanel, 2, 0.45f, 0.45f);
        textFont.setLineSpacing(0.8f);
        // Gravity hint panel, used only on level 2; update calls init once per reset and restart
        // once gravity points up after 3 s.
        gravityHintPanel = new SpinningBlock(0.7f, 1.0f, 1.2f, 1.0f);

        gravityHintPanel.setHiddenPosition(1, -0.2f);
        gravityHintPanel.setTilt(0.6f);
        TextLabel gravityHintText = new TextLabel(textFont);

        gravityHintText.setTextSize(0.15f);
        gravityHintText.setText("Arrow icon indicates\ndirection of gravity.\nRotate your device to\nrotate the world around\nyour ball.");
        gravityHintText.setPosition(-0.02f, 0.2f);
        gravityHintText.setAlignment(1, 2);

        gravityHintPanel.addChild(gravityHintText);
        TextLabel gravityHintTitle = new TextLabel(numberFont);
        gravityHintTitle.setTextSize(0.25f);
        gravityHintTitle.setText("Gravity");

        gravityHintTitle.setColor(1, 0.65f, 0);
        gravityHintTitle.setPosition(-0.02f, 0.35f);
        gravityHintTitle.setAlignment(1, 1);
        gravityHintPanel.addChild(gravityHintTitle);

        renderer.addOverlay(gravityHintPanel, 5, 0.3f, 0.3f);
        // Separate fading message line, driven by showMessage and tickMessageTimer rather than by
        // the queue.
        messageLabel = new TextLabel(textFont);

        messageLabel.setTextSize(0.1f);
        messageLabel.setAlignment(2, 0);
        messageLabel.setAlpha(1.0f);
        messageLabel.setVisible(false);
        renderer.addOverlay(messageLabel, 4, 0.05f, 0.05f);

        gravityDirection = new Vec3(0.0f, -1.0f, 0.0f);
    }

    /**
     * Empties the queue, clears all ten builders and blanks both hint labels; reset calls it, and
     * so does tryAdvance once the results are finished.
     */
    public final void resetMessages() {
        queueSize = 0;
        for (int i = 0; i < 10; i++) {
            messageBuffers[i].setLength(0);
        }
        hintLabelTop.setText("");
        hintLabelBottom.setText("");
    }

    /**
     * Updates the HUD state for a new attempt at a level. Hides the level complete / summary screen.
     *
     * @param level the level screen tracking current level state
     */
    public final void reset(LevelScreen level) {
        levelCompletePanel.setVisible(false);
        elapsedTime = 0;
        // Both start at 10000, so the first power-up is ready 10 s into the attempt, and polling
        // for it begins at that same moment.
        nextTickTime = 10000;
        hintTime = 10000;
        pendingPowerup = 0;
        spinPhase = 0;
        idleCounter = 0;
        flashTimer = 0;
        cancelled = false;
        announced = false;
        // Called after pendingPowerup is set to 0, so the pending icon is hidden.
        updatePendingEffect();
        // Each timer setter calls layoutTimerGroups, and with all times 0 every row is hidden.
        setSlowdownTime(0);

        setMultiplier(1);
        setPointsLabel(0L, 0, 1);
        setPullTime(0);
        setFreezeTime(0);
        // The time bonus label starts at the level's full time limit.
        setTimeBonusLabel(level.getTimeLimit());
        setMeteorSize(level.getMeteorSize());

        iconHintPanel.reset();
        gravityHintPanel.reset();
        arrowStarted = false;
        arrowHinted = false;
        resetMessages();
    }

    /**
     * Brings the pending icon in line with pendingPowerup; update calls it on every frame without
     * a flash, which also restores alpha 0.75 and size 1 after the flash has changed them.
     */
    private void updatePendingEffect() {
        // No pending power-up hides the effect, so the setFrame below never receives -1.
        if (pendingPowerup == 0) {
            pendingEffect.setVisible(false);
        } else {
            pendingEffect.setVisible(true);
            pendingEffect.setAlpha(0.75f);
            pendingEffect.setSize(1.0f);
            // The quad is the power-up type minus one. Type 1 therefore shows quad 0.
            pendingEffect.setFrame(pendingPowerup - 1);
        }
    }

    /**
     * Handles a tap on the results screen and returns true only when the results have finished and
     * 3 s have passed, after clearing the message queue. Otherwise it returns false, and a tap
     * after 3 s only skips the animation ahead.
     */
    public final boolean tryAdvance(RenderContext renderer) {
        // A tap advances only 3 s after resultsStartTime. Before that it is ignored.
        if (renderer.getTime() >= resultsStartTime + 3000) {

            if (finished) {
                resetMessages();
                return true;
            }
            // When not finished, this pushes resultsStartTime far into the past. Later time checks
            // against it then pass at once, which skips the results animation.
            resultsStartTime -= 100000;
        }
        return false;
    }

    /**
     * Shows the head message for 4 s at full alpha, fades it linearly over the next second, and
     * drops it at 5 s; when the queue is empty, both hint labels are hidden.
     */
    public final void updateMessageQueue(long time) {
        if (queueSize == 0) {
            hintLabelTop.setVisible(false);
            hintLabelBottom.setVisible(false);
        } else {
            if (altLabel) {
                hintLabelBottom.setVisible(true);
                hintLabelTop.setVisible(false);
            } else {
                hintLabelBottom.setVisible(false);
                hintLabelTop.setVisible(true);
            }
            long messageAge = time - messageTime;
            if (messageAge < 4000) {
                hintLabelBottom.setAlpha(1.0f);
                hintLabelTop.setAlpha(1.0f);
            } else if (messageAge < 5000) {
                // For example, a messageAge of 4500 gives 1 - 500/1000 = 0.5 alpha.
                float fadeRatio = 1.0f - (float) (messageAge - 4000) / 1000;
                hintLabelBottom.setAlpha(fadeRatio);
                hintLabelTop.setAlpha(fadeRatio);
            } else if (messageAge > 0) {
                // The head builder is cleared and moved to slot 9 while the others shift up by
                // one, so the next message becomes the head without allocating.
                StringBuilder temp = messageBuffers[0];
                temp.setLength(0);
                for (int i = 1; i < 10; i++) {
                    messageBuffers[i - 1] = messageBuffers[i];
                }
                messageBuffers[9] = temp;
                queueSize--;
                // Restarting messageTime gives the new head its own full 5 s; if the queue is now
                // empty, the labels get the cleared builder, and the next call hides them.
                messageTime = time;
                hintLabelBottom.setTextBuilder(messageBuffers[0]);
                hintLabelTop.setTextBuilder(messageBuffers[0]);
            }
        }
    }

    public final void updateGravityIndicator(Vec3 gravity) {
        gravityIndicator.setOrbit(gravity, Vec3.UNIT_Z);
    }

    /**
     * Fires the pending power-up, if there is one, through the level. It also schedules the next
     * ready time 10 s ahead and arms the 2 s flash of the collected icon.
     */
    public final void collectPending(Vec3 gravity, LevelScreen level) {
        if (pendingPowerup == 0) {
            idleCounter++;
        } else {
            idleCounter = 0;
            level.onPowerupTriggered(gravity, pendingPowerup);
            iconHintPanel.restart();
            // Example: with elapsedTime 23000, the next power-up is ready at 33000, and polling is
            // held off until then because nextTickTime matches.
            hintTime = elapsedTime + 10000;
            nextTickTime = hintTime;
            lastPowerup = pendingPowerup;
            flashTimer = 2000;
            pendingPowerup = 0;
            // Clearing announced lets update play the ready sound again, and open the icon hint,
            // for the next cycle.
            announced = false;
            updatePendingEffect();
        }
    }

    /**
     * Eases the smoothed gravity vector toward the given direction and orients
     * the gravity related HUD elements.
     */
    public final void updateGravity(Vec3 gravity, float dt) {
        // The push force is the gravity scaled by frame time times 60, so it stays about
        // the same per second at any frame rate.
        Vec3 deltaPos = Vec3.obtainCopy(gravity);
        deltaPos.scale(dt * 60.0f);
        // Move the gravity vector toward the target with heavy
        // damping (weight 10) and the position delta as a push force.
        gravityVector.scale(10.0f).add(deltaPos).normalize();
        // Matches obtainCopy above; each obtain in this class is released in the same method.
        deltaPos.release();

        // The message panel turns with the smoothed vector. The gravity arrows follow the raw
        // gravity.
        messageGroup.setOrbit(gravityVector, Vec3.UNIT_Z);
        // Uses the gravityVector just updated, so the bar colour and the subtitle/prompt switch
        // change once the smoothed vector is within 5 degrees of gravityDirection.
        if (isGravityDown()) {
            overlayGroup.setColor(0, 1, 0);
            subtitleLabel.setVisible(true);
            tapPromptLabel.setVisible(false);
        } else {
            overlayGroup.setColor(1, 0, 0);
            subtitleLabel.setVisible(false);
            tapPromptLabel.setVisible(true);
        }

        gravityArrow.setOrbit(gravity, Vec3.UNIT_Z);
        gravityIndicator.setOrbit(gravity, Vec3.UNIT_Z);
        pendingEffectGroup.setOrbit(gravityVector, Vec3.UNIT_Z);
    }

    /**
     * Stores the size of the meteor hit and shows or hides the spin animation for it.
     */
    public final void setMeteorSize(int size) {
        meteorSize = size;
        // A size of -1 hides the meteor and makes it fully transparent; any other size is applied
        // and starts a 2.5 flash on the meteor.
        if (meteorSize != -1) {
            spinAnimation.setSize(size);
            spinAnimation.setAlpha(1);
            spinAnimation.setVisible(true);
            spinAnimation.setFlashTimer(2.5f);
        } else {
            spinAnimation.setAlpha(0);
            spinAnimation.setVisible(false);
        }
    }

    /**
     * Records the base score and time bonus for the completed level, resets the
     * level-complete animation state, and determines whether the player earned
     * a new high score or unlocked content.
     *
     * @return the star rating
     */
    public final int showResults(RenderContext renderer, LevelScreen levelScreen, int unlockedLevels, int levelCount, int remainingLevels) {
        // This moment anchors the whole timeline in updateLevelComplete and the 3 s tap delay in
        // tryAdvance; clearing finished lets that animation run.
        resultsStartTime = renderer.getTime();
        finished = false;
        resultsSoundPlayed = false;
        alarmTimer = 0;
        basePoints = levelScreen.getTotalScore();
        timeBonusUnits = levelScreen.getTimeLeft();
        highScore = levelScreen.getLevelScore();
        // unlockType is read by updateLevelComplete. 1 means a first clear while a level is still
        // locked, 3 means a first clear when exactly one level has no score, and 2 means neither.
        // highScore == 0 is taken as "never cleared".
        if (highScore == 0 && unlockedLevels < levelCount) {
            unlockType = 1;
        } else if (highScore == 0 && remainingLevels == 1) {
            unlockType = 3;
        } else {
            unlockType = 2;
        }
        // highScoreLabel starts with the base score, and updateLevelComplete then rewrites it as
        // the running total.
        textBuilder.clear().appendLong(basePoints);
        highScoreLabel.setTextFrom(textBuilder);
        // baseScoreLabel is reused to show the time bonus points, counting up from 0.
        baseScoreLabel.setText("0");
        textBuilder.clear().appendTime(timeBonusUnits, 0);

        timeUnitsLabel.setTextFrom(textBuilder);

        if (highScore > 0) {
            textBuilder.clear().appendString("High score: ").appendLong(highScore);
        } else {
            textBuilder.clear().appendString("High score: -");
        }

        highScoreCaption.setTextFrom(textBuilder);
        levelCompleteLabel.setVisible(false);
        remainingTimeLabel.setVisible(false);
        hintLabelTop.setVisible(false);
        hintLabelBottom.setVisible(false);
        highScoreLabel.setVisible(false);
        baseScoreLabel.setVisible(false);
        timeUnitsLabel.setVisible(false);
        highScoreCaption.setVisible(false);
        bonusCounter.setVisible(false);
        bonusCounter.setLevel(0.0f, false);
        starGroup.setVisible(false);
        // The cast truncates the time before the multiply. For example, base 12000 and 7.6 units
        // give 12000 + 7 * 250 = 13750.
        long totalPoints = basePoints + (int) timeBonusUnits * 250;

        if (meteorSize != -1) {
            celebrationSpin.setSize(meteorSize);
            celebrationSpin.setAlpha(1);
            // updateLevelComplete calls init again at the end of its countdown and adds a positive
            // result to the total it shows.
            totalPoints += celebrationSpin.init();
            unlockLabel.setText("");
        }

        // The total is stored only when it beats the previous best and the attempt was not
        // cancelled; otherwise, with no cancel, the old score stays.
        if (totalPoints > highScore && !cancelled) {
            levelScreen.setScore(totalPoints);
        } else if (cancelled) {
            levelScreen.setScore(0);
            levelScreen.setGem(false);
        }
        // The rating comes from the total as a percentage of the level's scale, the same value
        // used for the bar in updateLevelComplete.
        return ComboIndicator.levelFor(levelScreen.scoreToPercent(totalPoints));
    }

    /**
     * Formats the score as "score", "score + combo", or "score + combo x multiplier"; for example,
     * 1200, 50 and 3 give "1200 + 50 x 3". The multiplier is left out when combo is 0 or the
     * multiplier is 1.
     */
    public final void setPointsLabel(long score, int comboPoints, int multiplier) {
        textBuilder.clear().appendLong(score);
        if (comboPoints > 0) {
            textBuilder.appendString(" + ").appendInt(comboPoints);
            if (multiplier > 1) {
                textBuilder.appendString(" x ").appendInt(multiplier);
            }
        }
        scoreLabel.setTextFrom(textBuilder);
        float adv = numberFont.measure(textBuilder, scoreLabel.init());
        // The measured width is scaled by 0.15, the score label's text size, and a 0.05 gap is
        // added, so the multiplier row starts just right of the score text.
        multiplierRow.setPosition(adv * 0.15f + 0.05f, 0);
        // During a boost, the flash node keeps the position it had when the boost began, so its
        // growth does not jump as the score changes.
        if (boostTimer == 0) {
            multiplierFlash.setPosition(adv * 0.15f + 0.05f, 0);
        }
    }

    public final void setMultiplier(int multiplier) {

        // A flash starts only when the multiplier rises above 1 to a new value: 1 to 2 starts one,
        // 2 to 2 does not, and 2 to 3 does.
        if (multiplier > 1 && multiplier != lastMultiplier) {
            boostTimer = 2;
        }
        lastMultiplier = multiplier;
        if (multiplier == 1) {
            multiplierLabel.setVisible(false);
        } else {
            multiplierLabel.setVisible(true);
            textBuilder.clear().appendString("x").appendInt(multiplier);

            multiplierLabel.setTextFrom(textBuilder);
        }
    }

    /**
     * Stores the time layoutTimerGroups sorts by; a time of 0 or less hides the row.
     */
    public final void setSlowdownTime(float time) {
        slowdownTime = time;
        if (time <= 0) {
            slowdownGroup.setVisible(false);
        } else {
            slowdownGroup.setVisible(true);

            // Adding 1 before formatting with zero decimals means any positive time shows as at
            // least 1, never 0.
            textBuilder.clear().appendFixed(1 + time, 0);

            slowdownLabel.setTextFrom(textBuilder);
        }
        layoutTimerGroups();
    }

    /**
     * Same pattern as setSlowdownTime, applied to the pull row.
     */
    public final void setPullTime(float time) {
        pullTime = time;
        if (time <= 0) {
            pullGroup.setVisible(false);
        } else {
            pullGroup.setVisible(true);
            textBuilder.clear().appendFixed(1 + time, 0);

            pullLabel.setTextFrom(textBuilder);
        }
        layoutTimerGroups();
    }

    /**
     * Same pattern as setSlowdownTime, applied to the freeze row.
     */
    public final void setFreezeTime(float time) {
        freezeTime = time;
        if (time <= 0) {
            freezeGroup.setVisible(false);
        } else {
            freezeGroup.setVisible(true);
            textBuilder.clear().appendFixed(1 + time, 0);
            freezeLabel.setTextFrom(textBuilder);
        }
        layoutTimerGroups();
    }

    public final void setTimeBonusLabel(float timeLeft) {
        textBuilder.clear().appendTime(timeLeft, 2);
        timeBonusLabel.setTextFrom(textBuilder);
    }

    /**
     * Shows the headline, the subtitle and the alignment bars; hideMessage hides the group and the
     * bars again, and so does updateMenuState when the HUD is not visible.
     */
    public final void setHintText(String title, String description) {
        messageGroup.setVisible(true);
        headlineLabel.setText(title);
        subtitleLabel.setText(description);
        overlayGroup.setVisible(true);
    }

    /**
     * Copies the axis, so the caller's vector can change afterwards, and turns the bars to it;
     * isGravityDown then measures against the new direction.
     */
    public final void setGravityDirection(Vec3 axis) {
        gravityDirection.copyFrom(axis);
        overlayGroup.setOrbit(axis, Vec3.UNIT_Z);
    }

    /**
     * Acts only when frameDelta is 0; any other value leaves the title as it is.
     */
    public final void hideTitle(int frameDelta) {
        if (frameDelta == 0) {
            titleLabel.setVisible(false);
        }
    }

    /**
     * Passes the flag to setSlow on both hint panels.
     */
    public final void setPanelsDimmed(boolean paused) {
        iconHintPanel.setSlow(paused);
        gravityHintPanel.setSlow(paused);
    }

    /**
     * Last values given to the timer setters; layoutTimerGroups ranks the rows by them, and a
     * value of 0 or less means that row is hidden.
     */
    private float slowdownTime;
    private float pullTime;
    private float freezeTime;

    /**
     * Animates the score panel appearing once the level is over.
     * Shows the base score, time bonus, total score, high score and rating,
     * counting the remaining time down into bonus points.
     */
    public final void updateLevelComplete(RenderContext renderer, LevelScreen levelScreen) {
        // Timeline after resultsStartTime: the title and caption fade in over 0 to 0.5 s, the
        // total from 1 to 2 s, the bonus row, bar and meteor from 2 to 3 s, and the countdown runs
        // from 4 s.
        long time = renderer.getTime();
        float dt = renderer.getFrameDelta() / 1000.0f;
        // The results meteor is updated every frame with a fixed downward vector of length 110,
        // whatever the device's gravity.
        Vec3 spinPos = Vec3.obtain(0, -11.0f * 10.0f, 0);
        celebrationSpin.update(spinPos, dt, null);
        spinPos.release();

        // After finishing, "Tap screen for menu" is queued again every 10 s; the first repeat
        // waits for the 15 s set at finish.
        if (finished) {
            menuCountdown -= renderer.getFrameDelta();
            if (menuCountdown < 0) {
                menuCountdown = 10 * 1000;
                pushMessage(renderer.getTime(), "Tap screen for menu");
            }
        }
        if (time > resultsStartTime + 1500 || finished) {
            hintLabelTop.setVisible(true);
            // resultsSoundPlayed makes the sound play only once per showResults.
            if (!resultsSoundPlayed) {
                SpaceOut.soundPlayer.onResultsShown();
                resultsSoundPlayed = true;
            }
        }
        // Set visible on every frame, since updateMenuState hides the panel each time it runs.
        levelCompletePanel.setVisible(true);
        if (!finished) {
            if (time > resultsStartTime) {
                levelCompleteLabel.setVisible(true);
                levelCompleteLabel.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime, resultsStartTime + 500, time));
                highScoreCaption.setVisible(true);

                highScoreCaption.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime, resultsStartTime + 500, time));
            } else {
                levelCompleteLabel.setVisible(false);
                highScoreCaption.setVisible(false);
            }
            if (time > resultsStartTime + 1000) {
                highScoreLabel.setVisible(true);
                highScoreLabel.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime + 1000, resultsStartTime + 2000, time));

            } else {
                highScoreLabel.setVisible(false);
            }
            if (time > resultsStartTime + 2000) {
                remainingTimeLabel.setVisible(true);

                remainingTimeLabel.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime + 2000, resultsStartTime + 3000, time));
                timeUnitsLabel.setVisible(true);
                timeUnitsLabel.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime + 2000, resultsStartTime + 3000, time));
                baseScoreLabel.setVisible(true);
                baseScoreLabel.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime + 2000, resultsStartTime + 3000, time));
                bonusCounter.setVisible(true);

                bonusCounter.setAlpha(

                        GeometryUtil.progressRatio(resultsStartTime + 2000, resultsStartTime + 3000, time));
                if (meteorSize != -1) {
                    starGroup.setVisible(true);
                    starGroup.setAlpha(

                            GeometryUtil.progressRatio(resultsStartTime + 2000, resultsStartTime + 3000, time));
                    celebrationSpin.setFlashTimer(5);
                }
                // Bonus countdown starts 4 s after resultsStartTime and removes one time unit every
                // 50 ms. At 4.5 s, 10 units are gone. Negative values before 4 s are clamped to 0.
                int timeRemoved = (int) ((time - resultsStartTime - 4000) / 50);
                if (timeRemoved < 0) {
                    timeRemoved = 0;
                }
                // With alarmTimer at 0 from showResults, the first tick plays on the first counted
                // frame, then at most once every 100 ms.
                if (timeRemoved > 0) {
                    alarmTimer -= renderer.getFrameDelta();
                    if (alarmTimer < 0) {
                        alarmTimer = 100;
                        SpaceOut.soundPlayer.playSound(Assets.TICK_SOUND);
                    }
                }
                float remainingTime = timeBonusUnits - timeRemoved;
                if (remainingTime < 0) {
                    remainingTime = 0;
                }
                textBuilder.clear().appendTime(remainingTime, 0);
                timeUnitsLabel.setTextFrom(textBuilder);
                // The cast applies to the difference before the multiply. For example, with 12
                // units and 5 removed, the remaining time is 7 and the bonus is 5 * 250 = 1250.
                int bonusPoints = (int) (timeBonusUnits - remainingTime) * 250;
                textBuilder.clear().appendIntGrouped(bonusPoints, true);
                baseScoreLabel.setTextFrom(textBuilder);
                int totalPoints = (int) (bonusPoints + basePoints);
                // When the countdown reaches 0, a positive value from celebrationSpin.init is
                // shown on unlockLabel and added to the displayed total.
                if (remainingTime == 0 && meteorSize != -1) {
                    int unlockId = celebrationSpin.init();
                    if (unlockId > 0) {
                        textBuilder.clear().appendIntGrouped(unlockId, true);
                        unlockLabel.setTextFrom(textBuilder);
                        totalPoints += unlockId;
                    }
                }
                textBuilder.clear().appendIntGrouped(totalPoints, true);
                highScoreLabel.setTextFrom(textBuilder);
                // The bar follows the running total as a percentage, so it fills while the
                // countdown runs.
                bonusCounter.setLevel(levelScreen.scoreToPercent(totalPoints), true);
                // Finishing needs both the countdown to reach 0 and at least 3 s since
                // resultsStartTime. This lets the fade-ins complete before the messages are queued.
                if (remainingTime == 0 && !finished) {
                    if (time > resultsStartTime + 3000) {
                        // Compares the total with the best stored before showResults saved the new
                        // score, so "New high score!" matches the save decision there, apart from
                        // cancellation.
                        if (totalPoints > highScore) {
                            textBuilder.clear().appendString("High score: ").appendIntGrouped(totalPoints, true);
                            highScoreCaption.setTextFrom(textBuilder);
                            pushMessage(renderer.getTime(), "New high score!");
                            if (unlockType == 1) {
                                pushMessage(renderer.getTime(), "New level unlocked!");
                            } else if (unlockType == 3) {
                                pushMessage(renderer.getTime(), "Game Complete!");
                            }
                        }
                        pushMessage(renderer.getTime(), "Tap screen for menu");
                        finished = true;
                        // Back-dating resultsStartTime by 2 s keeps
                        // "time > resultsStartTime + 1500" true. That way the hint label and the
                        // results sound condition stay satisfied after finishing.
                        resultsStartTime = renderer.getTime() - 2000;
                        // Waits 15 s before the first repeat of the menu prompt; after that, the
                        // repeat interval is 10 s.
                        menuCountdown = 1000 * 15;
                    }
                }
            } else {
                // Before 2 s, these three stay hidden; bonusCounter and starGroup keep the hidden
                // state set by showResults.
                remainingTimeLabel.setVisible(false);
                timeUnitsLabel.setVisible(false);
                baseScoreLabel.setVisible(false);
            }
        }
    }

    /**
     * Adds a message at the tail, and when ten are already queued the message is dropped. Only the
     * first message into an empty queue goes straight to the labels and restarts the 5 s window;
     * the others reach the labels when updateMessageQueue rotates them to the head.
     */
    public final void pushMessage(long currentTime, String str) {
        if (queueSize < 10) {
            messageBuffers[queueSize].setLength(0);
            messageBuffers[queueSize].append(str);
            if (queueSize == 0) {
                messageTime = currentTime;
                hintLabelTop.setText(str);
                hintLabelBottom.setText(str);
                if (altLabel) {
                    hintLabelBottom.setAlpha(1.0f);
                } else {
                    hintLabelTop.setAlpha(1.0f);
                }
            }
            queueSize++;
        }
    }

    /**
     * Fades messageLabel in over 3.5 and gives it a 10000 ms life, which tickMessageTimer counts
     * down before the fade-out.
     */
    public final void showMessage(FadeAnimator fadeAnimator, String message) {
        messageLabel.setText(message);
        fadeAnimator.fadeWithDuration(messageLabel, true, 3.5f);
        messageLabelTimer = 10000;
    }

    public final void hideMessage() {
        messageGroup.setVisible(false);
        overlayGroup.setVisible(false);
    }

    /**
     * Counts messageLabelTimer down by frame time; when it drops below zero, it is clamped to 0
     * and the fade-out starts, after which the timer stays idle until showMessage runs again.
     */
    public final void tickMessageTimer(int frameDelta, FadeAnimator fadeAnimator) {
        if (messageLabelTimer > 0) {
            messageLabelTimer -= frameDelta;
            if (messageLabelTimer < 0) {
                messageLabelTimer = 0;
                fadeAnimator.fadeWithDuration(messageLabel, false, 3.5f);
            }
        }
    }

    /**
     * Per-frame tick: it advances elapsedTime, moves the meteor icon and both hint panels,
     * animates the multiplier flash, colour and pending icon, and, once hintTime is reached, plays
     * the ready sound and polls the level for the next power-up.
     */
    public final void update(int frameDelta, LevelScreen levelScreen, Vec3 gravity, boolean touchHeld, int gameMode) {
        elapsedTime += frameDelta;
        // On the frame touchHeld turns on, the next poll moves back 250 ms. Holding it steady
        // changes nothing, since wasTouchHeld then matches.
        if (touchHeld && !wasTouchHeld) {
            nextTickTime += 250;
        }
        wasTouchHeld = touchHeld;
        float dt = frameDelta / 1000.0f;
        // The HUD meteor is driven by the raw gravity scaled to length 110 times its magnitude,
        // while the results meteor uses a fixed vector.
        Vec3 meteorPos = Vec3.obtainCopy(gravity);
        meteorPos.scale(11.0f * 10.0f);
        spinAnimation.update(meteorPos, dt, null);
        meteorPos.release();
        if (levelScreen.getLevelNumber() == 2) {
            // arrowStarted makes init run once per reset, and arrowHinted limits the restart to
            // once per reset.
            if (!arrowStarted) {
                gravityHintPanel.init();
                arrowStarted = true;
            }
            if (elapsedTime > 3000 && !arrowHinted) {
                // Show the gravity hint once gravity has a positive component along the UP axis.
                if (gravity.dot(Vec3.UNIT_Y) > 0) {
                    gravityHintPanel.restart();
                    arrowHinted = true;
                }
            }
        }
        iconHintPanel.update(dt);
        gravityHintPanel.update(dt);
        // At boostTimer 2 the flash has size 1 and alpha 1; at 1 the fadeRatio is 0.5, giving size
        // 5 and alpha 0.5; near 0 it has size about 9 and alpha about 0. Then it is reset to size
        // 1 and alpha 0.
        if (boostTimer > 0) {
            float fadeRatio = (2 - boostTimer) / 2;
            multiplierFlash.setSize(1 + fadeRatio * 8);
            multiplierFlash.setAlpha(boostTimer / 2);
            boostTimer -= dt;
            if (boostTimer < 0) {
                boostTimer = 0;
                multiplierFlash.setSize(1);
                multiplierFlash.setAlpha(0);
            }
        }
        // Six points give five segments; spinPhase gains 0.1 per second, so one full colour loop
        // takes 50 s.
        float segs = orbitPoints.length / 3 - 1;
        spinPhase += dt * 0.1f;
        if (spinPhase > segs) {
            spinPhase -= segs;
        }
        int segIndex = (int) Math.floor(spinPhase);
        float frac = spinPhase - segIndex;
        float invFrac = 1 - frac;
        int base = segIndex * 3;
        if (base < 0) {
            base = 0;
        }
        // The clamp keeps base + 5 inside the 18 entries, with base at most 12. Example: spinPhase
        // 2.25 gives base 6 and frac 0.25, so the colour is 0.75 * (0, 1, 0) + 0.25 * (0, 1, 1) =
        // (0, 1, 0.25).
        if (base > orbitPoints.length - 6) {
            base = orbitPoints.length - 6;
        }
        multiplierLabel.setColor(
                orbitPoints[base] * invFrac + orbitPoints[base + 3] * frac,
                orbitPoints[base + 1] * invFrac + orbitPoints[base + 4] * frac,
                orbitPoints[base + 2] * invFrac + orbitPoints[base + 5] * frac

        );
        // The flash shows the collected power-up's quad growing from size 1 to 2 and fading from
        // alpha 1 to 0 over 2000 ms; at flashTimer 1000, progress is 0.5, giving size 1.5 and
        // alpha 0.5.
        if (flashTimer > 0) {
            pendingEffect.setFrame(lastPowerup - 1);
            float progress = flashTimer / 2000.0f;
            pendingEffect.setVisible(true);
            pendingEffect.setSize(

                    1 + (1 - progress));

            pendingEffect.setAlpha(progress);
            flashTimer -= frameDelta;
            if (flashTimer < 0) {
                flashTimer = 0;
            }
        } else {
            updatePendingEffect();
        }

        if (elapsedTime >= hintTime) {
            // announced is cleared by reset and collectPending, so the ready sound plays once per
            // cycle, and hintShown is cleared with it.
            if (!announced) {
                SpaceOut.soundPlayer.playSound(Assets.POWERUP_READY_SOUND);
                announced = true;
                hintShown = false;
            }

            // The icon hint panel opens 8 s after the ready sound, at most once per announcement.
            // It is skipped when gameMode is 2 and on levels after 5.
            if (elapsedTime > hintTime + 8000 && !hintShown && gameMode != 2 && levelScreen.getLevelNumber() <= 5) {

                iconHintPanel.init();
                hintShown = true;
            }

            if (elapsedTime >= nextTickTime) {
                int ticks = 250;
                if (touchHeld) {
                    ticks = 500;
                }
                // Rounds elapsed time down to a whole tick and adds one tick, so polls stay on a
                // fixed grid. With 250 ms ticks, elapsed 1310 gives 1310 / 250 * 250 + 250 = 1500.
                // While touchHeld is true the tick doubles to 500 ms, so 1310 gives 1500 as well.
                nextTickTime = elapsedTime / ticks * ticks + ticks;
                // A result of 0 leaves the pending icon hidden through updatePendingEffect; a
                // non-zero type shows that type's quad.
                pendingPowerup = levelScreen.nextPowerup();
                updatePendingEffect();
            }
        }
    }

    /**
     * Points the bars straight down again, the same direction the constructor starts with.
     */
    public final void resetGravity() {
        gravityDirection.set(0, -1, 0);
        overlayGroup.setOrbit(gravityDirection, Vec3.UNIT_Z);
    }

    public final void updateMenuState(int gameState, FadeAnimator fadeAnimator) {

        // The HUD is shown when gameState is non-zero. In state 2 it is shown only during the
        // first 1.5 s of results and not after finishing. Renderer time, which resultsStartTime is
        // set from, is this same wall clock.
        boolean visible = gameState != 0 && (gameState != 2 || System.currentTimeMillis() <= resultsStartTime + 1500 && !finished);

        fadeAnimator.fadeWithDuration(scoreGroup, visible, 0.25f);
        fadeAnimator.fadeWithDuration(timeBonusLabel, visible, 0.25f);
        fadeAnimator.fadeWithDuration(spinGroup, visible, 0.25f);
        fadeAnimator.fadeWithDuration(timerGroup, visible, 0.25f);

        if (!visible) {
            messageGroup.setVisible(false);
            overlayGroup.setVisible(false);
        }

        // The gravity arrows are also hidden in state 5, even when the rest of the HUD is visible.
        fadeAnimator.fadeWithDuration(gravityArrow, visible && gameState != 5, 0.25f);
        fadeAnimator.fadeWithDuration(gravityIndicator, visible && gameState != 5, 0.25f);
        fadeAnimator.fadeWithDuration(pendingEffectGroup, visible, 0.25f);

        // Always hidden here; updateLevelComplete sets the panel visible again on each frame it
        // runs.
        levelCompletePanel.setVisible(false);

        // States other than 0 and 2 use the bottom hint label; states 0 and 2 use the top one.
        if (gameState != 0 && gameState != 2) {
            altLabel = true;
        } else {
            altLabel = false;
        }
        if (visible) {
            if (altLabel) {
                hintLabelBottom.setVisible(true);
                hintLabelTop.setVisible(false);
            } else {
                hintLabelBottom.setVisible(false);
                hintLabelTop.setVisible(true);
            }
        } else {
            hintLabelBottom.setVisible(false);
            hintLabelTop.setVisible(false);
        }
        // A hidden HUD also resets both hint panels.
        if (!visible) {
            iconHintPanel.reset();
            gravityHintPanel.reset();
        }
    }

    /**
     * Returns true when the smoothed gravity vector lies close to the current
     * gravity direction.
     */
    public final boolean isGravityDown() {
        // The threshold is 5 degrees; gravityDirection and gravityVector both start as (0, -1, 0),
        // so this returns true until one of them turns.
        return gravityDirection.angleDegrees(gravityVector) < 5.0f;
    }
}
