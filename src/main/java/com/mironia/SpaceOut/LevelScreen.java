/*
 * Runs one level: a pool of 16 balls, 128 scripted command slots, up to 20 block groups, 20
 * asteroids and a HUD. Setup calls fill command slots by index and link them through next, and
 * addBlockGroup registers the groups those commands move. startLevel must follow, because it
 * builds the groups, seeds randomSource from the first one and starts the auto-start commands.
 * Each frame, render moves and bounces the balls in substeps against the field polygon and the
 * groups, advances commands and frames the camera, while update is a lighter tick that advances
 * commands in preview plus the groups. Score builds in totalScore through addCombo and
 * commitCombo, and setScore shows it against computeScoreTarget.
 */
package com.mironia.SpaceOut;

import android.util.FloatMath;

import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.MersenneTwister;
import com.mironia.Z3DLib.TextBuilder;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.ImageSprite;
import com.mironia.Z3DLib.scene.SphereMesh2;
import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.TextLabel;

public final class LevelScreen extends TrailRenderer2 {
	/**
	 * Size of the ball pool. activeBallCount never goes above it, and the split powerup stops
	 * filling slots once it is reached.
	 */
	private static final int MAX_LAUNCHED_BALLS = 16;
	private static final int PULL_SOUND_INTERVAL = 1000;

	/**
	 * Static scratch list shared by all instances. The split powerup fills it with the indices of
	 * the balls active before the split, so balls activated during that split are not split again
	 * in the same pass.
	 */
	private static int[] selectedSlots = new int[MAX_LAUNCHED_BALLS];

	/**
	 * Fixed pool built in the constructor; a slot's active flag, not its presence, says whether
	 * the ball is in play.
	 */
	private Ball[] balls;

	/**
	 * Collision radius used by the edge sweep and the touching test; updateScale sets it to 1 /
	 * screenScale.
	 */
	private float ballRadius;
	private int activeBallCount;

	/**
	 * Set to activeBallCount whenever a ball hits a block group and decremented on each solid
	 * border hit; when it reaches zero the running combo is committed, so a combo ends after about
	 * one wall hit per ball.
	 */
	private int hitCounter;

	/**
	 * Gravity, speed limits, camera zoom rate and smoothing below all start at their scale-1
	 * values and are recomputed by updateScale.
	 */
	private float gravityStrength;
	private float maxSpeed;

	private float minSpeed;
	private float restitution;
	/**
	 * Factor applied to a ball's speed when it strikes a wall nearly head-on in bounceBall.
	 */
	private float wallBoost;

	private float friction;
	private float cameraZoom;

	/**
	 * Camera position, eased toward its target in renderView and kept between frames.
	 */
	private Vec3 eye;

	private float smoothing;

	/**
	 * Eased view bounds as xMin, yMin, xMax, yMax after the node transform; renderView blends new
	 * bounds into these.
	 */
	private float[] smoothedBounds;

	/**
	 * Substeps per time unit: render splits a frame so that each substep is at most 1 / stepSize
	 * when it can.
	 */
	private float stepSize;

	private Vector2 ballStart;
	/**
	 * Groups in the order added; commands and balls refer to a group by its index here, and
	 * blockGroupCount is the used prefix.
	 */
	private BlockGroup[] blockGroups;

	private int blockGroupCount;
	/**
	 * Command slots; a slot whose type is 0 is skipped by updateCommands.
	 */
	private Sprite[] commands;

	/**
	 * Visited list for walking command chains, so a chain whose next links loop back stops instead
	 * of cycling forever.
	 */
	private int[] commandStack;
	private int stackSize;

	private SpinningWheel[] wheels;
	private int wheelCount;

	/**
	 * Stored result for this level; setScore saves a new value only when it differs from this one.
	 */
	private long levelScore;
	/**
	 * Scale applied by startLevel through updateScale; type 8 commands change screenScale from
	 * there.
	 */
	private float baseScale;
	private float screenScale;

	private float startPhase;
	/**
	 * Angle by which render rotates the gravity direction; startLevel resets it to baseRotation
	 * and type 5 commands add to it.
	 */
	private float spinAngle;
	/**
	 * When set, render negates the Y component of gravity; toggled by type 6 commands.
	 */
	private boolean mirrorX;

	/**
	 * When set, render negates the X component of gravity; toggled by type 18 commands.
	 */
	private boolean mirrorY;

	private float baseRotation;
	private boolean defaultMirrorX;
	private boolean defaultMirrorY;

	/**
	 * Powerup types in the order nextPowerup cycles through them; room for 8, one of which the
	 * constructor takes.
	 */
	private int[] powerupQueue;
	private int queueSize;
	private int queueIndex;

	/**
	 * Multiplier on every score gain, from 1 up to the cap of 16 enforced wherever it is raised.
	 */
	private int bonusLevel;
	/**
	 * Slowdown target for currentSpeed: 0 while the slowdown powerup lasts, 1 otherwise; render
	 * moves currentSpeed toward it at 0.5 per second.
	 */
	private float targetSpeed;

	private float slowdownTimer;
	private float currentSpeed;
	/**
	 * Time scale of the simulation: each frame covers dt * currentRate of game time, eased toward
	 * targetRate.
	 */
	private float currentRate;
	private float targetRate;
	/**
	 * Rate per second at which currentRate falls toward a lower target; rising is fixed at 1 per
	 * second.
	 */
	private float rateChangeSpeed;
	private float freezeTimer;
	/**
	 * Scales command time, the time limit countdown, block group motion and renderer intensity;
	 * the freeze powerup drives it to 0.
	 */
	private float speedMultiplier;
	private float targetSpeedMultiplier;
	/**
	 * Remaining pull powerup time in stepped time units; while positive, balls regain power 5
	 * after each group bounce.
	 */
	float pullTimer;

	private long lastPullSoundTime;

	/**
	 * Factor on the score target; only 1 is set here.
	 */
	private float scoreMultiplier;
	/**
	 * Value that stopped returns to after a slowdown ends; stop() sets it.
	 */
	private boolean stoppedByDefault;
	/**
	 * When set, the field is the circle boundaryCenter / boundaryRadius, and the polygon becomes a
	 * hole in it.
	 */
	private boolean hasBoundary;
	private Vector2 boundaryCenter;
	private float boundaryRadius;

	/**
	 * Command fired by firePendingCommand; -1 means none, and armFirstCommand selects slot 0.
	 */
	private int pendingCommand;
	/**
	 * Added to the gravity direction in render and subtracted again when aiming asteroids.
	 */
	private Vector2 gravityOffset;
	private boolean showHints;
	/**
	 * 0, 1 or 2; picks point values in startLevel, the score target formula and whether asteroids
	 * spawn.
	 */
	private int gameMode;
	/**
	 * Value the spawn countdown resets to after each asteroid spawn.
	 */
	private int spawnInterval;
	/**
	 * When set, nextPowerup skips powerup 4 unless screenScale is within 0.001 of 1.
	 */
	private boolean speedLimited;

	/**
	 * Highest number of substeps any frame has needed.
	 */
	private int peakStepCount;
	/**
	 * Blocks left before an asteroid spawn is forced; trySpawnAsteroid and the replay in
	 * startLevel count it down the same way.
	 */
	private int countdown;
	/**
	 * Multiplier and baseScore come from the spawn replay in startLevel and feed
	 * computeScoreTarget in modes 1 and 2.
	 */
	private int multiplier;
	private int baseScore;
	private int pointsPerUnit;
	private int pointsStep;
	private float timeLimit;
	/**
	 * Countdown display for the bomb powerup; render picks frames 0 to 4 and pulses its size.
	 */
	private QuadGrid bombCountdown;
	private SparkBurst sparkBurst;

	private TrailRenderer magnetEffect;

	/**
	 * Fixed pool; a slot with life 0 is free for trySpawnAsteroid.
	 */
	private Asteroid[] asteroids;

	/**
	 * Template shared by every ball's respawn marker; render turns its first child with the
	 * distance clock.
	 */
	private SceneNode spinningRing;

	/**
	 * When set, the bomb blast radius becomes 2000 instead of the scaled 18.
	 */
	private boolean superMode;

	/**
	 * Seconds left on the bomb, counted down in stepped time; it fires at 0.
	 */
	private float bombTimer;
	private SpaceOut game;

	private int levelNumber;

	private String levelName;
	private String levelTitle;

	/**
	 * When bonus is set, setGem also uses warningAlarm, so both are expected together.
	 */
	private Meteor bonus;

	private Meteor warningAlarm;
	private boolean gemCollected;

	private SceneNode hud;

	private TextLabel worldHighScoreValue;

	private TextLabel worldRankValue;

	/**
	 * Score of the current run; comboCount holds blocks hit in the running combo until commitCombo
	 * adds its points.
	 */
	private long totalScore;
	private int comboCount;

	private long lastFireTime;
	/**
	 * Last frame time in milliseconds, used for sound throttling, command firing and HUD messages.
	 */
	private long currentTime;

	private SnowParticles snowEffect;

	/**
	 * Accumulated stepped time, used only to drive the ring spin cycle.
	 */
	private float distance;

	private float timeLeft;

	/**
	 * Sum of the groups' points, computed in startLevel and used by the score target.
	 */
	private int blockCount;

	/**
	 * Seeded with the level number here and reseeded in startLevel, so spawns repeat for the same
	 * level and mode.
	 */
	private MersenneTwister randomSource;

	public LevelScreen(SpaceOut game, GlRenderer renderer, int texture,
			int levelNumber, int levelCount, String levelName,
			String levelTitle, float timeLimit) {

		// Builds every pool and the HUD up front; later methods assume every ball, command and
		// asteroid slot exists.
		super(texture);
		this.balls = new Ball[MAX_LAUNCHED_BALLS];
		this.ballRadius = 1.0f;

		this.activeBallCount = 0;
		this.hitCounter = 0;
		this.gravityStrength = 110.0f;
		this.maxSpeed = 60.0f;
		this.minSpeed = 20.0f;
		this.restitution = 0.8f;
		this.wallBoost = 1.5f;
		this.friction = 0.5f;
		this.cameraZoom = 3.0f;
		this.eye = new Vec3();
		this.smoothing = 2.0f;
		this.smoothedBounds = new float[4];
		this.stepSize = 20.0f;
		this.ballStart = new Vector2();
		this.blockGroups = new BlockGroup[20];
		this.blockGroupCount = 0;
		this.commands = new Sprite[128];
		this.commandStack = new int[128];
		this.stackSize = 0;
		this.wheels = new SpinningWheel[2];
		this.wheelCount = 0;
		this.levelScore = 0L;
		this.baseScale = 1.0f;
		this.screenScale = 1.0f;
		this.startPhase = 0.0f;
		this.spinAngle = 0;
		this.mirrorX = false;
		this.mirrorY = false;
		this.baseRotation = 0;
		this.defaultMirrorX = false;
		this.defaultMirrorY = false;
		this.powerupQueue = new int[8];
		this.queueSize = 0;
		this.queueIndex = 0;
		this.bonusLevel = 1;
		this.targetSpeed = 1.0f;
		this.slowdownTimer = 0.0f;
		this.currentSpeed = 1.0f;
		this.currentRate = 1.0f;
		this.targetRate = 1.0f;
		this.rateChangeSpeed = 6.0f;
		this.freezeTimer = 0.0f;
		this.speedMultiplier = 1.0f;
		this.targetSpeedMultiplier = 1.0f;
		this.pullTimer = 0.0f;
		this.lastPullSoundTime = 0L;
		this.scoreMultiplier = 1.0f;
		this.stoppedByDefault = false;
		this.hasBoundary = false;
		this.boundaryCenter = new Vector2();
		this.boundaryRadius = 0.0f;
		this.pendingCommand = -1;
		this.gravityOffset = new Vector2(0, 0);
		this.showHints = false;
		this.gameMode = 1;
		this.spawnInterval = 20;
		this.speedLimited = false;
		this.peakStepCount = 0;

		// Template for a ball's visuals; each ball slot gets a copy below.
		SceneNode shell = new SceneNode();
		SphereMesh2 baseSphere = new SphereMesh2(Textures.SPHERE_TEXTURE, (byte) 0);
		baseSphere.setRotationZ(90.0f);
		shell.addChild(baseSphere);

		this.timeLimit = timeLimit;

		// Attached to the template before the copies are made; this field keeps the instance
		// created here.
		this.bombCountdown = new QuadGrid(renderer, Textures.PARTICLE_TEXTURE, 4, 4, false /* twoSided */);
		this.bombCountdown.setVisible(false);
		this.bombCountdown.setTranslation(0.0f, 0.0f, 1.0f);
		this.bombCountdown.setLayer(8);
		shell.addChild(this.bombCountdown);

		this.sparkBurst = new SparkBurst(renderer);
		this.addChild(this.sparkBurst);

		this.magnetEffect = new TrailRenderer(renderer);
		this.magnetEffect.setVisible(false);
		this.addChild(this.magnetEffect);

		QuadGrid glowQuads = new QuadGrid(renderer, Textures.SPARK_TEXTURE, 4, 2, true /* twoSided */);
		glowQuads.setAlpha(0.25f);
		glowQuads.setFrame(7);
		glowQuads.setLayer(4);
		// ringContent is not added to the scene itself; each ball wraps it in its own
		// respawnEffect node below.
		this.spinningRing = new SceneNode(glowQuads);
		this.spinningRing.setSize(5.0f);
		this.spinningRing.setTranslation(0.0f, 0.0f, 1.0f);
		ImageSprite ringContent = new ImageSprite(game, Textures.IMAGE_RESOURCE);
		ringContent.setSize(5.0f);
		ringContent.setTranslation(0.0f, 0.0f, 1.0f);
		ringContent.setLayer(3);

		this.game = game;
		this.levelNumber = levelNumber;
		this.levelName = levelName;
		this.levelTitle = levelTitle;
		// The HUD's child order matters: setScore reads child 0 as the score label and child 1 as
		// the percentage bar, so these two must be added first.
		this.hud = new SceneNode();

		TextLabel levelLabel = new TextLabel(this.game.font);
		levelLabel.setTextSize(0.275f);
		levelLabel.setAlignment(1, 1);
		levelLabel.setPosition(0.0f, -0.4f);
		levelLabel.setColor(1.0f, 1.0f, 1.0f);
		this.hud.addChild(levelLabel);

		ComboIndicator timerBar = new ComboIndicator(this.game);
		timerBar.setSize(0.2f);
		timerBar.setPosition(0.0f, -0.6f);
		this.hud.addChild(timerBar);

		// levelScore is still 0 here, so nothing is saved; this only fills the score label with
		// "-" and sets the bar.
		this.setScore(this.levelScore);

		TextLabel nameLabel = new TextLabel(this.game.font);
		nameLabel.setTextSize(0.3f);
		nameLabel.setAlignment(1, 1);
		nameLabel.setText(this.levelTitle);
		nameLabel.setPosition(0.0f, 0.0f);
		this.hud.addChild(nameLabel);

		TextLabel levelCounter = new TextLabel(this.game.font);
		levelCounter.setTextSize(0.15f);
		levelCounter.setAlignment(0, 1);
		levelCounter.setText("Level " + this.levelNumber + " / " + levelCount);
		levelCounter.setPosition(-0.8f, 0.3f);
		levelCounter.setColor(1.0f, 1.0f, 1.0f);
		this.hud.addChild(levelCounter);

		TextLabel highScorePrompt = new TextLabel(this.game.font);
		highScorePrompt.setTextSize(0.1f);
		highScorePrompt.setAlignment(1, 1);
		highScorePrompt.setText("High score:");
		highScorePrompt.setPosition(0.0f, -0.25f);
		highScorePrompt.setColor(1.0f, 1.0f, 1.0f);
		this.hud.addChild(highScorePrompt);

		TextLabel rankPrompt = new TextLabel(this.game.font);
		rankPrompt.setTextSize(0.1f);
		rankPrompt.setAlignment(1, 1);
		rankPrompt.setText("World ranking:");
		rankPrompt.setPosition(-0.85f, -0.25f);
		rankPrompt.setColor(1.0f, 1.0f, 1.0f);
		this.hud.addChild(rankPrompt);

		TextLabel worldHighScorePrompt = new TextLabel(this.game.font);
		worldHighScorePrompt.setTextSize(0.1f);
		worldHighScorePrompt.setAlignment(1, 1);
		worldHighScorePrompt.setText("World high score:");
		worldHighScorePrompt.setPosition(0.85f, -0.25f);
		worldHighScorePrompt.setColor(1.0f, 1.0f, 1.0f);
		this.hud.addChild(worldHighScorePrompt);

		this.worldHighScoreValue = new TextLabel(this.game.font);
		this.worldHighScoreValue.setTextSize(0.2f);
		this.worldHighScoreValue.setAlignment(1, 1);
		this.worldHighScoreValue.setPosition(0.85f, -0.375f);
		this.worldHighScoreValue.setColor(1.0f, 1.0f, 1.0f);
		this.worldHighScoreValue.setText("-");
		this.hud.addChild(this.worldHighScoreValue);

		this.worldRankValue = new TextLabel(this.game.font);
		this.worldRankValue.setTextSize(0.2f);
		this.worldRankValue.setAlignment(1, 1);
		this.worldRankValue.setPosition(-0.85f, -0.375f);
		this.worldRankValue.setColor(1.0f, 0.8f, 0.0f);
		this.worldRankValue.setText("-");
		this.hud.addChild(this.worldRankValue);
		this.hud.setPosition(0.0f, 0.05f);
		this.ballStart.set(0.0f, 0.0f);
		this.totalScore = 0L;
		this.comboCount = 0;

		// Every ball gets its own node, a respawn marker wrapping spinningRing and a respawn
		// effect wrapping ringContent, with both markers as overlays.
		for (int x = 0; x < MAX_LAUNCHED_BALLS; x++) {
			this.balls[x] = new Ball(this);
			this.balls[x].node = shell.copy();
			this.balls[x].node.setVisible(false);
			this.addChild(this.balls[x].node);
			this.balls[x].respawnMarker = new SceneNode(this.spinningRing);
			this.balls[x].respawnMarker.setVisible(false);
			this.addOverlay(this.balls[x].respawnMarker);
			this.balls[x].respawnEffect = new SceneNode(ringContent);
			this.balls[x].respawnEffect.setVisible(false);
			this.addOverlay(this.balls[x].respawnEffect);
		}

		// Slots are created up front so the setup methods can configure any index from 0 to 127
		// directly.
		for (int x = 0; x < 128; x++) {
			this.commands[x] = new Sprite(this);
		}

		this.snowEffect = new SnowParticles(Assets.SNOW_TEXTURE);

		this.addChild(this.snowEffect);
		this.init();

		this.setTextureTileLength();
		// The powerup queue starts with type 6, which doubles bonusLevel when triggered.
		this.queuePowerup(6);
		this.asteroids = new Asteroid[20];

		for (int x = 0; x < 20; x++) {
			this.asteroids[x] = new Asteroid(renderer);
			this.addChild(this.asteroids[x]);
		}

		this.randomSource = new MersenneTwister(levelNumber);
	}

	/**
	 * Adds the running combo's points scaled by bonusLevel and restarts the combo. Example:
	 * pointsStep 10, comboCount 4 gives 3 * 10 = 30 (4 / 15 is 0, so no factor), and bonusLevel 2
	 * makes it 60.
	 */
	private void commitCombo() {
		this.totalScore += (long) (computeComboPoints(this.comboCount) * this.bonusLevel);
		this.comboCount = 0;
	}

	// Score that counts as 100 percent for this level
	private long computeScoreTarget() {
		long target;
		// Mode 0 assumes every block scored at the capped bonusLevel of 16. Example: blockCount
		// 30, pointsPerUnit 10, pointsStep 5 gives combo 29 * 5 * 2 = 290, so (300 + 290) * 16 =
		// 9440.
		if (this.gameMode == 0) {
			target = ((long) (this.blockCount * this.pointsPerUnit) + computeComboPoints(this.blockCount)) * 16L;
		} else {
			// Other modes use baseScore and multiplier from the spawn replay in startLevel; mode 2
			// adds 10 percent.
			target = this.baseScore + (long) (computeComboPoints(this.blockCount) * this.multiplier);
			if (this.gameMode == 2) {
				target = (long) (target * 1.1F);
			}
		}
		return (long) (target * this.scoreMultiplier);
	}

	/**
	 * Solves for the cruise rate of an eased profile, given the total distance, the duration,
	 * the ramp-up time and the ramp-down time. The terms multiplied by 0.0f drop out, so this is
	 * distance / (duration - rampUp/2 - rampDown/2). For example, distance 10 over 4 seconds with 1
	 * second ramps gives 10 / 3.
	 */
	private static float solveCruiseRate(float distance, float duration, float rampUp, float rampDown) {
		return (distance - (rampUp * 0.5f * 0.0f) - (rampDown * 0.5f * 0.0f)) / (-(rampUp * 0.5f) + duration - (0.5f * rampDown));
	}

	/**
	 * Marks the slot as eased with start and end rates of 0, so the motion starts and ends at
	 * rest; updateCommands then takes each step from computeValue.
	 */
	private void beginEasing(int index, float peakRate, float rampUp, float rampDown) {
		Sprite command = this.commands[index];
		command.eased = true;
		command.startRate = 0.0f;
		command.peakRate = peakRate;
		command.endRate = 0.0f;
		command.rampUp = rampUp;
		command.rampDown = rampDown;
	}

	// Distance covered at the given time on a ramp-up / cruise / ramp-down rate profile
	private static float computeValue(float time, Sprite command) {
		float startRate = command.startRate;
		float peakRate = command.peakRate;
		float endRate = command.endRate;
		// A negative duration means the command never ends, so the ramp-down start is pushed out
		// of reach.
		float duration = command.duration < 0.0F ? Float.MAX_VALUE : command.duration;
		float rampUp = command.rampUp;
		float rampDown = command.rampDown;
		// During ramp-up the rate grows linearly from startRate to peakRate; this is the area
		// under that line. Example: peakRate 10/3, rampUp 1, at time 1 gives 0.5 * 10/3 = 5/3.
		if (time < rampUp) {
			return startRate * time + time * (0.5F * time) * (peakRate - startRate) / rampUp;
		}
		float rampUpDistance = (startRate + peakRate) * 0.5F * rampUp;
		float rampDownStart = duration - rampDown;
		// Ramp-down: the distance up to the start of the ramp-down, plus the area under the rate
		// falling from peakRate to endRate. Example: distance 10, duration 4, 1-second ramps, at
		// time 4 gives -5/3 + 10/3 + (5/3 + 2 * 10/3) = 10.
		if (!(time < rampDownStart) && rampDown != 0.0F) {
			return (time - rampDownStart) * (0.5F * (time - rampDownStart)) * (endRate - peakRate) / rampDown
					+ (time - rampDownStart) * peakRate + (rampUpDistance + (rampDownStart - rampUp) * peakRate);
		}
		// Cruise phase: constant peakRate after the ramp-up distance.
		return (time - rampUp) * peakRate + rampUpDistance;
	}

	/**
	 * Follows the next links from index, setting paused on each slot and recursing into the
	 * children of chain commands (type 13). reset empties commandStack only at the top call, so
	 * the recursion shares one visited list, and the walk stops at -1 or at a slot already
	 * visited.
	 */
	private void setChainPaused(int index, boolean paused, boolean reset) {
		if (reset) {
			this.stackSize = 0;
		}
		int current = index;
		while (current >= 0) {
			this.commands[current].paused = paused;
			this.commandStack[this.stackSize++] = current;
			if (this.commands[current].type == 13) {
				for (int x = 0; x < this.commands[current].children.length; x++) {
					this.setChainPaused(this.commands[current].children[x], paused, false);
				}
			}
			current = this.commands[current].next;
			boolean exists = false;
			for (int x = 0; x < this.stackSize; x++) {
				if (this.commandStack[x] == current) {
					exists = true;
				}
			}
			if (exists) {
				return;
			}
		}
	}

	private void bounceBall(Ball ball, float fraction, Vector2 target, Vector2 normal) {
		// PULL_SOUND_INTERVAL is in milliseconds. While the pull powerup runs, the pull sound plays
		// at most once per second, whatever the number of bounces.
		if (this.pullTimer > 0.0F && this.currentTime > this.lastPullSoundTime + PULL_SOUND_INTERVAL) {
			SpaceOut.soundPlayer.playSound(Assets.PULL_SOUND);
			this.lastPullSoundTime = this.currentTime;
		}
		// Moves the ball to the contact point, a fraction of the way to its target, then lifts it
		// 0.001 along the normal so it starts off the surface.
		ball.position.moveToward(target, fraction);
		Vector2 reflection = Vector2.obtain();
		reflection.setScaledFrom(normal, 0.001f);
		ball.position.addVector(reflection);
		// Speed and direction are handled separately: speed is adjusted below, and the new
		// direction is built from the unit velocity.
		float speed = ball.velocity.length();
		ball.velocity.normalize();
		float dot = normal.dot(ball.velocity);
		// A dot below -0.707 means the ball comes in within about 45 degrees of straight into the
		// wall. While boostTimer runs, both this boost and the maxSpeed clamp are skipped.
		if (dot < -0.707f && ball.boostTimer == 0.0F) {
			speed *= this.wallBoost;
		}
		if (speed > this.maxSpeed && ball.boostTimer == 0.0F) {
			speed = this.maxSpeed;
		}
		if (speed < this.minSpeed) {
			speed = this.minSpeed;
		}
		// A pending super bounce overrides every limit once, at 2.25 times maxSpeed.
		if (ball.superBounce) {
			speed = 2.25f * this.maxSpeed;
			ball.superBounce = false;
		}
		// Reverses the direction when it points into the wall. The steps below keep the normal
		// part and shrink the tangential part by restitution - 1, so the result is a mirror bounce
		// damped along the wall. Example: direction (1,-1)/sqrt2 onto floor normal (0,1) with
		// restitution 0.8 gives (0.2,1), normalised to about (0.196,0.981).
		if (dot <= 0.0F) {
			ball.velocity.negate();
		}
		reflection.setScaledFrom(normal, normal.dot(ball.velocity));
		Vector2 response = Vector2.obtain();
		response.setDifferenceOf(reflection, ball.velocity);
		response.scale(2.0f - this.restitution);
		reflection.setSum(ball.velocity, response);
		reflection.normalize();
		if (reflection.dot(normal) < 0.05f) {
			// keep the new direction from running almost parallel to the wall
			response.setScaledFrom(normal, 0.3f);
			reflection.addVector(response);
			reflection.normalize();
		}
		// The damped direction gets the adjusted speed back, so bounces change speed only through
		// the boost, the clamps and the super bounce.
		ball.velocity.setScaledFrom(reflection, speed);
		response.release();
		reflection.release();
	}

	/**
	 * Brings the bounds into world space through this node's transform and eases them into
	 * smoothedBounds. It then aims the camera at their centre from a point opposite gravity and
	 * tilted toward +z, easing the eye toward that point.
	 */
	private void renderView(RenderContext context, boolean instant, float dt, float xMin, float yMin, float xMax, float yMax, Vec3 gravity) {
		Matrix4 transform = Matrix4.obtain();
		transform.setIdentity();
		this.applyTransform(transform);
		Vec3 lower = Vec3.obtain(xMin, yMin, 2.0F);
		Vec3 upper = Vec3.obtain(xMax, yMax, 2.0F);
		lower.transform(transform);
		upper.transform(transform);
		float x1 = lower.getX();
		float y1 = lower.getY();
		float x2 = upper.getX();
		float y2 = upper.getY();
		float z = upper.getZ();
		lower.release();
		upper.release();
		transform.release();
		// Exponential follow: each frame moves the bounds by smoothing * dt of the gap, capped at
		// a full jump, and instant always jumps.
		float factor = this.smoothing * dt;
		if (factor > 1) {
			factor = 1;
		}
		if (instant) {
			factor = 1;
		}
		float keep = 1 - factor;
		this.smoothedBounds[0] = x1 * factor + this.smoothedBounds[0] * keep;
		this.smoothedBounds[1] = y1 * factor + this.smoothedBounds[1] * keep;
		this.smoothedBounds[2] = this.smoothedBounds[2] * keep + x2 * factor;
		this.smoothedBounds[3] = factor * y2 + keep * this.smoothedBounds[3];
		float width = this.smoothedBounds[2] - this.smoothedBounds[0];
		float height = this.smoothedBounds[3] - this.smoothedBounds[1];
		float centerX = (this.smoothedBounds[0] + this.smoothedBounds[2]) / 2;
		float centerY = (this.smoothedBounds[1] + this.smoothedBounds[3]) / 2;
		if (this.showHints && !instant) {
			centerY -= 6.0f;
		}
		Vec3 center = Vec3.obtain(centerX, centerY, z);
		Vec3 zoomDir = Vec3.obtain(-gravity.getX(), -gravity.getY(), 2.0F);
		zoomDir.normalize();
		float required;
		// The view distance needs the width, or twice the height, whichever is larger, grown by 2
		// percent per unit of screenScale plus 50, and at least 80. Example: width 100, height 30,
		// scale 1 gives 100 * 1.02 + 50 = 152.
		float verticalRequired = height * 2.0f;
		if (width > verticalRequired) {
			required = width;
		} else {
			required = verticalRequired;
		}
		required = required * (1.0f + this.screenScale * 0.02f) + 50.0f;
		zoomDir.scale(required < 80.0f ? 80.0f : required);
		zoomDir.add(center);
		float zoomFactor;
		if (instant) {
			zoomFactor = 1;
		} else if (this.cameraZoom * dt > 1) {
			zoomFactor = 1;
		} else {
			zoomFactor = this.cameraZoom * dt;
		}
		this.eye.moveToward(zoomDir, zoomFactor);
		context.setLookAt(this.eye, center, Vec3.UNIT_Y);
		zoomDir.release();
		center.release();
	}

	/**
	 * Plays countdown sound 1 to 5 for the matching value; other values play nothing. The bomb
	 * uses it for its ticks.
	 */
	protected static void playComboSound(int combo) {
		switch (combo) {
		case 1:
			SpaceOut.soundPlayer.playSound(Assets.COUNTDOWN_1);
			break;
		case 2:
			SpaceOut.soundPlayer.playSound(Assets.COUNTDOWN_2);
			break;
		case 3:
			SpaceOut.soundPlayer.playSound(Assets.COUNTDOWN_3);
			break;
		case 4:
			SpaceOut.soundPlayer.playSound(Assets.COUNTDOWN_4);
			break;
		case 5:
			SpaceOut.soundPlayer.playSound(Assets.COUNTDOWN_5);
			break;
		default:
			break;
		}
	}

	/**
	 * Walks the next links from index, clearing paused, running and time on each slot. It stops at
	 * -1 or at a revisit, using its own depth counter over commandStack. Unlike setChainPaused, it
	 * does not descend into chain children.
	 */
	private void clearCommandChain(int index) {
		int stackDepth = 0;
		int cursor = index;
		while (cursor >= 0) {
			Sprite command = this.commands[cursor];
			this.commands[cursor].paused = false;
			command.running = false;
			command = this.commands[cursor];
			this.commands[index].progress = 0.0f;
			command.time = 0.0f;
			this.commandStack[stackDepth++] = cursor;
			cursor = this.commands[cursor].next;
			boolean exists = false;
			for (int x = 0; x < stackDepth; x++) {
				if (this.commandStack[x] == cursor) {
					exists = true;
				}
			}
			if (exists) {
				return;
			}
		}
	}

	/**
	 * Advances all running, unpaused commands by deltatime and applies their effect. With preview
	 * set, effects that would change scale or vibrate are skipped, but time still moves forward.
	 * Commands whose time has reached their duration then hand over to their next command.
	 */
	private void updateCommands(float deltatime, boolean preview) {
		for (int x = 0; x < 128; x++) {
			Sprite command = this.commands[x];
			if (command.type == 0 || !command.running || command.paused) {
				continue;
			}
			float oldtime = command.time;
			command.time += deltatime;
			float dt = deltatime;
			// Clamps the last step so time lands exactly on duration. Example: duration 2, time
			// 1.9, deltatime 0.3 gives time 2.2, so dt becomes 2 - 1.9 = 0.1 and time is set to 2.
			if (command.duration > 0.0F && command.time >= command.duration) {
				dt = command.duration - (command.time - deltatime);
				command.time = command.duration;
			}
			float dv;
			// An eased command takes the profile distance minus what it has already applied, so
			// progress tracks computeValue exactly; a plain command moves rate per second.
			if (command.eased) {
				dv = computeValue(command.time, command) - command.progress;
			} else {
				dv = dt * command.rate;
			}
			command.progress += dv;
			switch (command.type) {
			case 1:
				this.setPhase(dv + this.phase);
				break;
			case 2: {
				Vec3 v = Vec3.obtain();
				v.setAxis(command.axis, dv);
				this.blockGroups[command.group].addTranslationVector(v);
				v.release();
				break;
			}
			case 3:
				this.blockGroups[command.group].rotateBy(dv);
				break;
			case 5:
				this.spinAngle = dv + this.spinAngle;
				break;
			case 6:
				// One-shot types set time to duration so they finish in the second loop below
				// during this same call.
				this.mirrorX = !this.mirrorX;
				command.time = command.duration;
				break;
			case 7:
				this.game.hud.pushMessage(this.currentTime, command.message);
				command.time = command.duration;
				break;
			case 8:
				if (!preview) {
					this.updateScale(dv + this.screenScale);
				}
				break;
			case 9:
				// Types 9 and 10 pin the group to the first active ball's X or Y, clamped to the
				// command's min and max; only the first active slot is used.
				for (int i = 0; i < MAX_LAUNCHED_BALLS; i++) {
					if (this.balls[i].active) {
						float value = this.balls[i].position.getX();
						if (value < command.min) {
							value = command.min;
						}
						if (value > command.max) {
							value = command.max;
						}
						this.blockGroups[command.group].getPosition().setComponent(0, value);
						break;
					}
				}
				break;
			case 10:
				for (int i = 0; i < MAX_LAUNCHED_BALLS; i++) {
					if (this.balls[i].active) {
						float value = this.balls[i].position.getY();
						if (value < command.min) {
							value = command.min;
						}
						if (value > command.max) {
							value = command.max;
						}
						this.blockGroups[command.group].getPosition().setComponent(1, value);
						break;
					}
				}
				break;
			case 11:
				this.blockGroups[command.group].addScale(dv);
				break;
			case 12:
				if (this.game.vibrateOn && !preview) {
					frameClock.vibrate(25);
				}
				command.time = command.duration;
				break;
			case 13:
				for (int z = 0; z < command.children.length; z++) {
					this.triggerCommand(command.children[z]);
				}
				command.time = command.duration;
				break;
			case 14:
				// vibrate once per elapsed second while more than half a second remains
				if ((FloatMath.floor(oldtime) != FloatMath.floor(command.time) || oldtime == 0.0F)
						&& this.game.vibrateOn && !preview
						&& Math.abs(command.duration - command.time) > 0.5F) {
					frameClock.vibrate(25);
				}
				break;
			case 15:
				this.blockGroups[command.group].spin(dv);
				break;
			case 16:
				this.blockGroups[command.group].toggleEnabled();
				command.time = command.duration;
				break;
			case 17:
				this.blockGroups[command.group].setRotation(command.rate);
				command.time = command.duration;
				break;
			case 18:
				this.mirrorY = !this.mirrorY;
				command.time = command.duration;
				break;
			case 19:
				// Type 19 uses group as a command index, pausing or resuming that whole chain
				// according to enable.
				this.setChainPaused(command.group, command.enable, true);
				command.time = command.duration;
				break;
			default:
				break;
			}
		}
		// Finishing runs only after every command has advanced, so a next command started here has
		// its time cleared and begins moving on the following call. A negative duration never
		// finishes.
		for (int x = 0; x < 128; x++) {
			Sprite command = this.commands[x];
			if (command.type != 0 && command.running && !(command.duration < 0.0F) && command.duration == command.time) {
				command.running = false;
				command.progress = 0.0F;
				command.time = 0.0F;
				if (command.next != -1) {
					this.triggerCommand(command.next);
				}
			}
		}
	}

	/**
	 * Even-odd ray test: it counts polygon edges that cross the point's row to the right of the
	 * point. Example: square 0 to 10, point (5,5); only the edge at x = 10 passes, so the point is
	 * inside.
	 */
	private boolean isPointInside(float x, float y) {
		boolean inside = false;
		int prev = this.pointCount - 1;
		for (int i = 0; i < this.pointCount; prev = i++) {
			if ((this.polygonY[i] <= y && y < this.polygonY[prev]) || (this.polygonY[prev] <= y && y < this.polygonY[i])) {
				if (x < (this.polygonX[prev] - this.polygonX[i]) * (y - this.polygonY[i]) / (this.polygonY[prev] - this.polygonY[i]) + this.polygonX[i]) {
					inside = !inside;
				}
			}
		}
		if (this.hasBoundary) {
			// with a circular boundary the polygon is a hole inside the circle
			boolean result = false;
			Vector2 point = Vector2.of(x, y);
			// A point outside the circle is outside the field whatever the polygon says.
			if (!(point.subtract(this.boundaryCenter).length() > this.boundaryRadius)) {
				result = !inside;
			}
			point.release();
			return result;
		}
		return inside;
	}

	/**
	 * Sets the world scale and rescales everything that depends on it. The ball radius, gravity,
	 * speed limits and smoothing rates all divide or multiply by the same factor,
	 * so play feels the same at any scale. The ball-related scales are set only on slot 0.
	 */
	private void updateScale(float scale) {
		this.screenScale = scale;
		this.balls[0].node.getChild(0).setSize(1.0F / this.screenScale);
		this.balls[0].respawnEffect.getChild(0).setSize(5.0F / this.screenScale);
		this.balls[0].respawnMarker.getChild(0).setSize(5.0F / this.screenScale);
		this.magnetEffect.setScale(this.screenScale);
		this.sparkBurst.setSize(this.screenScale);
		// Example: scale 2 gives ballRadius 0.5, gravity 55, maxSpeed 30, minSpeed 10, cameraZoom
		// 6 and smoothing 4.
		this.ballRadius = 1.0F / this.screenScale;
		this.setSize(this.screenScale);
		this.gravityStrength = 110.0F / this.screenScale;
		this.maxSpeed = 60.0F / this.screenScale;
		this.minSpeed = 20.0F / this.screenScale;
		this.cameraZoom = 3.0F * this.screenScale;
		this.smoothing = 2.0F * this.screenScale;
	}

	/**
	 * Gives (count - 1) * pointsStep, multiplied by count / 15 once that reaches 2 and capped at
	 * 45 outside mode 0; 0 or fewer gives 0. Example: pointsStep 10, count 40 gives 390 * 2 = 780,
	 * while count 20 gives 190.
	 */
	private int computeComboPoints(int count) {
		int points = 0;
		if (count > 0) {
			points = (count - 1) * this.pointsStep;
			int factor = count / 15;
			if (this.gameMode != 0 && factor > 45) {
				factor = 45;
			}
			if (factor > 1) {
				points = points * factor;
			}
		}
		return points;
	}

	/**
	 * Steps queueIndex around the queue before reading, trying up to 10 entries and skipping types
	 * that cannot apply now: 1 when all balls are active, 6 when bonusLevel is 16 or the mode is
	 * not 0, and 4 under speedLimited away from scale 1. Returns 0 for an empty queue or when
	 * every try was skipped.
	 */
	public final int nextPowerup() {
		int index = 0;
		if (this.queueSize != 0) {
			for (int attempt = 0; attempt < 10; attempt++) {
				this.queueIndex = ((this.queueIndex + 1) % this.queueSize);
				if (this.powerupQueue[this.queueIndex] == 1 && this.activeBallCount == MAX_LAUNCHED_BALLS) {
					continue;
				}
				if (this.powerupQueue[this.queueIndex] == 6 && (this.bonusLevel == 16 || this.gameMode != 0)) {
					continue;
				}
				if (this.powerupQueue[this.queueIndex] == 4 && this.speedLimited) {
					if (this.screenScale < 0.999f || this.screenScale > 1.001f) {
						continue;
					}
				}
				index = this.powerupQueue[this.queueIndex];
				break;
			}
		}
		return index;
	}

	public final void easeCommand(int index, float rampUp, float rampDown) {
		// A command with no end time gets an eased ramp-up of length rampUp. Otherwise the cruise
		// rate is solved so the eased command covers the same distance as rate*duration, with ramps
		// of rampUp and rampDown.
		if (this.commands[index].duration < 0.0F) {
			this.easeCommandStart(index, rampUp, true);
		} else {
			float cruiseRate = solveCruiseRate(this.commands[index].rate * this.commands[index].duration, this.commands[index].duration, rampUp, rampDown);
			this.beginEasing(index, cruiseRate, rampUp, rampDown);
		}
	}

	/**
	 * Type 1 adds velocity per second to the phase for duration; a negative duration runs until
	 * stopped.
	 */
	public final void queueSlide(int index, float velocity, float duration, int next) {
		this.commands[index].type = 1;
		this.commands[index].rate = velocity;
		this.commands[index].duration = duration;
		this.commands[index].next = next;
	}

	/**
	 * Type 4 has no effect in updateCommands; it only waits for duration and then starts next.
	 */
	public final void addWaitCommand(int index, float duration, int next) {
		this.commands[index].type = 4;
		this.commands[index].duration = duration;
		this.commands[index].next = next;
	}

	public final void easeCommandStart(int index, float rampUp, boolean keepDistance) {
		// Keeps the command's total distance only when it has an end time and keepDistance is set.
		// Otherwise the current rate is reused as the cruise rate.
		if (!(this.commands[index].duration < 0.0F) && keepDistance) {
			float cruiseRate = solveCruiseRate(this.commands[index].rate * this.commands[index].duration, this.commands[index].duration, rampUp, 0.0f);
			this.beginEasing(index, cruiseRate, rampUp, 0.0f);
		} else {
			this.beginEasing(index, this.commands[index].rate, rampUp, 0.0f);
		}
	}

	/**
	 * Type 6 toggles mirrorX once and hands over to next in the same update.
	 */
	public final void addFlipCommand(int index, int next) {
		this.commands[index].type = 6;
		this.commands[index].duration = 1.0F;
		this.commands[index].next = next;
	}

	/**
	 * Type 3 rotates the group by velocity per second for duration.
	 */
	public final void addSpinCommand(int index, int groupIndex, float velocity, float duration, int next) {
		this.commands[index].type = 3;
		this.commands[index].group = groupIndex;
		this.commands[index].rate = velocity;
		this.commands[index].duration = duration;
		this.commands[index].next = next;
	}

	/**
	 * Type 17 sets the group's rotation to angle once, stored in rate.
	 */
	public final void addRotateCommand(int index, int groupIndex, float angle, int next) {
		this.commands[index].type = 17;
		this.commands[index].group = groupIndex;
		this.commands[index].rate = angle;
		this.commands[index].duration = 1.0F;
		this.commands[index].next = next;
	}

	/**
	 * Type 14 lasts count seconds and vibrates once per whole second while more than half a second
	 * is left.
	 */
	public final void addCountdownCommand(int index, int count, int next) {
		this.commands[index].type = 14;
		this.commands[index].duration = count;
		this.commands[index].next = next;
	}

	/**
	 * Type 2 hands each step's dv with the stored axis to setAxis and moves the group by the
	 * result; with rate 1 and duration 1 the total dv is 1.
	 */
	public final void queueGroupMove(int index, int groupIndex, Vector2 axis, int next) {
		this.commands[index].type = 2;
		this.commands[index].group = groupIndex;
		this.commands[index].axis.copyFrom(axis);
		this.commands[index].rate = 1.0F;
		this.commands[index].duration = 1.0F;
		this.commands[index].next = next;
	}

	/**
	 * Rank gets an English ordinal suffix, with 11, 12 and 13 (mod 100) taking "th". Example: 21
	 * gives "st", 112 gives "th". -1 and a score of 0 or less show "-". The shared builder is read
	 * by setTextFrom before it is reused.
	 */
	public final void showScoreLabel(int rank, long score) {
		if (rank == -1) {
			TextBuilder.sharedInstance.clear().appendString("-");
		} else {
			TextBuilder.sharedInstance.clear().appendIntGrouped(rank, true);

			if (rank % 100 == 11 || rank % 100 == 12 || rank % 100 == 13) {
				TextBuilder.sharedInstance.appendString("th");
			} else if (rank % 10 == 1) {
				TextBuilder.sharedInstance.appendString("st");
			} else if (rank % 10 == 2) {
				TextBuilder.sharedInstance.appendString("nd");
			} else if (rank % 10 == 3) {
				TextBuilder.sharedInstance.appendString("rd");
			} else {
				TextBuilder.sharedInstance.appendString("th");
			}
		}
		this.worldRankValue.setTextFrom(TextBuilder.sharedInstance);

		if (score <= 0L) {
			TextBuilder.sharedInstance.clear().appendString("-");
		} else {
			TextBuilder.sharedInstance.clear().appendLong(score);
		}
		this.worldHighScoreValue.setTextFrom(TextBuilder.sharedInstance);
	}

	/**
	 * Type 7 pushes the message to the game HUD once, stamped with currentTime.
	 */
	public final void addMessageCommand(int index, String text, int next) {
		this.commands[index].type = 7;
		this.commands[index].message = text;
		this.commands[index].duration = 1.0F;
		this.commands[index].next = next;
	}

	/**
	 * Starts a fresh visited list, so earlier walks do not cut this one short.
	 */
	public final void setChainPaused(int index, boolean paused) {
		this.setChainPaused(index, paused, true);
	}

	/**
	 * Copies refs so the caller can reuse its array. Type 13 starts every child when it runs, and
	 * next is -1, so the chain itself ends there.
	 */
	public final void queueChain(int index, int[] refs) {
		int[] children = new int[refs.length];
		for (int x = 0; x < refs.length; x++) {
			children[x] = refs[x];
		}
		this.commands[index].type = 13;
		this.commands[index].duration = 1.0F;
		this.commands[index].children = children;
		this.commands[index].next = -1;
	}

	/**
	 * Saves only when the amount changes. A score of 0 or less shows "-", and the bar takes the
	 * percentage of the score target.
	 */
	public final void setScore(long amount) {
		float percentage = this.scoreToPercent(amount);
		if (amount != this.levelScore) {
			this.game.saveLevelScore(this, amount, percentage);
		}
		this.levelScore = amount;
		TextLabel scoreLabel = (TextLabel) this.hud.getChild(0);
		if (amount > 0) {
			TextBuilder.sharedInstance.clear().appendLong(this.levelScore);
		} else {
			TextBuilder.sharedInstance.clear().appendString("-");
		}
		scoreLabel.setTextFrom(TextBuilder.sharedInstance);
		((ComboIndicator) this.hud.getChild(1)).setLevel(percentage, false);
	}

	/**
	 * The group's index is its position in add order, which commands and attached balls use; the
	 * first group's id also seeds randomSource.
	 */
	public final void addBlockGroup(BlockGroup group) {
		this.addChild((SceneNode) group);
		this.blockGroups[this.blockGroupCount++] = group;
	}

	/**
	 * Spawns nothing in mode 0, in mode 1 once bonusLevel is maxed, or with fewer than 20 blocks
	 * left. The countdown drops by one per call; a spawn is forced at 0 and otherwise has a 1 in
	 * countdown chance. This consumes random numbers in the same order as the replay in
	 * startLevel.
	 */
	public final void trySpawnAsteroid(BlockGroup group, int x, int y) {
		if (this.gameMode == 0 || (this.bonusLevel >= 16 && this.gameMode == 1)) {
			return;
		}
		int remaining = 0;
		for (int i = 0; i < this.blockGroupCount; i++) {
			remaining += this.blockGroups[i].remaining;
		}
		if (remaining < 20) {
			return;
		}
		this.countdown = this.countdown - 1;
		if (this.countdown > 0 && this.randomSource.nextInt(this.countdown) != 0) {
			return;
		}
		this.countdown = this.spawnInterval;

		// The block's grid cell (4 by 1.32 units) in group space, carried into world space by the
		// group's transform.
		Vector2 position = Vector2.of(x * 4.0F, y * 1.32F);
		Matrix4 m = Matrix4.obtain();
		m.setIdentity();
		group.applyTransform(m);
		position.transform(m);

		int type = this.randomSource.nextInt(2);
		if (this.gameMode == 2) {
			SpaceOut.soundPlayer.playSound(Assets.BONUS_SPAWN_SOUND);
		} else {
			SpaceOut.soundPlayer.playSound(Assets.BONUS_LEVEL_SOUND);
			// Outside mode 2, the spawn itself raises bonusLevel by 1 or 2, capped at 16.
			if (type == 0) {
				this.bonusLevel++;
			} else if (type == 1) {
				this.bonusLevel += 2;
			}
			if (this.bonusLevel > 16) {
				this.bonusLevel = 16;
			}
		}

		// take a free slot, or else the one closest to expiring
		int freeSlot = 0;
		// Any slot whose life is 1000 or more is never picked by the shortest-life search, so slot
		// 0 is used if nothing shorter is found.
		float availableTime = 1000.0f;
		int slot;
		for (slot = 0; slot < 20; slot++) {
			if (this.asteroids[slot].life == 0.0F) {
				break;
			}
			if (this.asteroids[slot].life < availableTime) {
				availableTime = this.asteroids[slot].life;
				freeSlot = slot;
			}
		}
		if (slot >= 20) {
			slot = freeSlot;
		}

		this.asteroids[slot].spawn(position, type, this.gameMode);

		m.release();
		position.release();
	}

	/**
	 * Blows up around the hit block: sparks and explosions in every group from the block's world
	 * position, and every active ball within 20 units (400 squared) is thrown away at speed 100.
	 * The boost timer of 1 keeps bounceBall from clamping that speed straight back to maxSpeed.
	 */
	protected final void onBallHitGroup(MovingBlock block, BlockGroup blockGroup, Vec3 gravity) {
		int ballIndex = 0;
		Vector2 center = Vector2.of(block.column * 4.0F, block.row * 1.32F);
		Matrix4 newTransform = Matrix4.obtain();
		newTransform.setIdentity();
		blockGroup.applyTransform(newTransform);
		center.transform(newTransform);
		newTransform.release();

		SpaceOut.soundPlayer.playSound(Assets.HIT_GROUP_SOUND);
		this.sparkBurst.spawn(center.getX(), center.getY(), 40.0f, 150);

		for (int i = 0; i < this.blockGroupCount; i++) {
			this.blockGroups[i].explode(center, gravity, 10.0f);
		}

		Vector2 delta = Vector2.obtain();
		while (ballIndex < MAX_LAUNCHED_BALLS) {
			if (this.balls[ballIndex].active) {
				delta.setDifferenceOf(this.balls[ballIndex].position, center);
				if (delta.lengthSquared() < 400.0f) {
					delta.normalize();
					delta.scale(100.0f);
					this.balls[ballIndex].velocity.copyFrom(delta);
					this.balls[ballIndex].boostTimer = 1.0f;
				}
			}
			ballIndex++;
		}
		delta.release();
		center.release();
	}

	public final void onPowerupTriggered(Vec3 position, int type) {
		switch (type) {
		case 1:
			if (this.activeBallCount != MAX_LAUNCHED_BALLS) {
				// Split direction is the trigger position turned a quarter turn, at length 5 /
				// screenScale; new and old balls are pushed apart along it.
				Vector2 direction = Vector2.of(position.getY(), -position.getX());
				direction.normalize();
				direction.scale(5.0f / this.screenScale);

				int count = 0;
				for (int x = 0; x < MAX_LAUNCHED_BALLS; x++) {
					if (this.balls[x].active) {
						selectedSlots[count++] = x;
					}
				}

				// split every active ball into a free slot
				outer: for (int y = 0; y < count; y++) {
					// Each pre-split ball takes the first free slot, copying its state and
					// attachment; the loop ends early once all 16 slots are active.
					for (int xx = 0; xx < MAX_LAUNCHED_BALLS; xx++) {
						if (this.balls[xx].active) {
							continue;
						}

						Ball source = this.balls[selectedSlots[y]];

						this.balls[xx].node.addTranslation(source.node.getPosition());
						this.balls[xx].position.setFrom(source.node.getPosition());
						this.balls[xx].velocity.copyFrom(source.velocity);
						this.balls[xx].velocity.addVector(direction);
						source.velocity.subtract(direction);
						this.balls[xx].active = true;
						this.balls[xx].outside = source.outside;
						this.balls[xx].node.setVisible(true);
						this.balls[xx].attachedGroup = source.attachedGroup;
						this.balls[xx].anchor.copyFrom(source.anchor);
						this.balls[xx].reset();
						this.activeBallCount++;

						if (this.activeBallCount == MAX_LAUNCHED_BALLS) {
							break outer;
						}

						break;
					}
				}
				direction.release();
			}
			SpaceOut.soundPlayer.playSound(Assets.POWERUP_COLLECT_SOUND);
			break;
		case 2:
			// Slowdown: currentSpeed drifts to 0, and each pickup adds 15 units of stepped time
			// before targetSpeed returns to 1.
			this.targetSpeed = 0.0f;
			this.slowdownTimer += 15.0f;
			SpaceOut.soundPlayer.playSound(Assets.BOOST_SOUND);
			break;
		case 3:
			this.bombTimer = 5.0f;
			// Starts the five-second countdown shown by the bombCountdown in render, and plays its
			// first tick.
			playComboSound((int) this.bombTimer);
			this.superMode = false;
			break;
		case 4:
			// Shield: every active ball inside the field saves its current position as a respawn
			// point, so its next exit brings it back there instead of losing it.
			for (int i = 0; i < MAX_LAUNCHED_BALLS; i++) {
				if (this.balls[i].active && !this.balls[i].outside) {
					this.balls[i].canRespawn = true;
					this.balls[i].respawnTimer = 0.0F;
					this.balls[i].respawnPoint.copyFrom(this.balls[i].position);
					this.balls[i].respawnMarker.placeAt(this.balls[i].respawnPoint);
					this.balls[i].respawnMarker.setVisible(true);
					this.balls[i].respawnEffect.setVisible(false);
				}
			}
			SpaceOut.soundPlayer.playSound(Assets.SHIELD_SOUND);
			break;
		case 5:
			// Pull adds 10 units, so repeated pickups stack, and gives every active ball power 5.
			this.pullTimer += 10.0f;
			for (int i = 0; i < MAX_LAUNCHED_BALLS; i++) {
				if (this.balls[i].active) {
					this.balls[i].power = 5;
				}
			}
			this.magnetEffect.init();
			SpaceOut.soundPlayer.playSound(Assets.MAGNET_SOUND);
			SpaceOut.soundPlayer.playSound(Assets.PULL_SOUND);
			break;
		case 6:
			// Doubles the multiplier toward the cap: 1, 2, 4, 8, 16.
			if (this.bonusLevel < 16) {
				this.bonusLevel *= 2;
				SpaceOut.soundPlayer.playSound(Assets.BONUS_LEVEL_SOUND);
			}
			break;
		case 7:
			// Freeze: speedMultiplier falls to 0 at 1 per second, stopping commands, groups and
			// the time limit for 15 stacked units.
			this.targetSpeedMultiplier = 0.0f;
			this.freezeTimer += 15.0f;
			SpaceOut.soundPlayer.playSound(Assets.FREEZE_SOUND);
			this.snowEffect.setDensity(1.0F);
			break;
		case 16:
			// Two-second bomb whose blast covers radius 2000 instead of the scaled 18.
			this.bombTimer = 2.0f;
			this.superMode = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the groups, game and HUD references; methods that touch game or hud cannot be used on
	 * this screen afterwards.
	 */
	public final void release(RenderContext context) {
		this.updateTree(context, true);
		this.hud.updateTree(context, true);
		for (int i = 0; i < 20; i++) {
			this.blockGroups[i] = null;
		}
		this.game = null;
		this.hud = null;
	}

	/**
	 * Resets all per-run state and starts the level's commands. It precomputes the score target by
	 * replaying asteroid spawns, and places the camera and balls. snapCamera snaps the camera to
	 * the level bounds. showHints moves the view centre 6 units down.
	 */
	public final void startLevel(RenderContext context, int gameMode, boolean snapCamera, boolean assignIndices, boolean showHints) {

		this.gameMode = gameMode;

		// Point values per mode; any other mode value keeps the previous ones.
		if (this.gameMode == 0) {
			this.pointsPerUnit = 10;
			this.pointsStep = 5;
		} else if (this.gameMode == 1) {
			this.pointsPerUnit = 20;
			this.pointsStep = 10;
		} else if (this.gameMode == 2) {
			this.pointsPerUnit = 50;
			this.pointsStep = 25;
		}

		this.setPhase(this.startPhase);
		// Every chain is cleared before the auto-start slots are triggered, so nothing from a
		// previous run keeps going. autoStart 2 starts a chain already paused.
		for (int x = 0; x < 128; x++) {
			this.clearCommandChain(x);
		}
		for (int x = 0; x < 128; x++) {
			if (this.commands[x].autoStart != 0) {
				this.triggerCommand(x);
				if (this.commands[x].autoStart == 2) {
					this.setChainPaused(x, true, true);
				}
			}
		}
		this.showHints = showHints;
		this.updateScale(this.baseScale);
		if (this.game.hud != null) {
			this.game.hud.resetGravity();
		}
		this.blockCount = 0;
		// blockCount sums the groups' points, while blocksLeft below sums their remaining blocks;
		// their ratio is the points per block used in the replay.
		for (int x = 0; x < this.blockGroupCount; x++) {
			this.blockGroups[x].build(assignIndices);
			this.blockCount = this.blockCount + this.blockGroups[x].points;
		}

		int blocksLeft = 0;
		for (int x = 0; x < this.blockGroupCount; x++) {
			blocksLeft = blocksLeft + this.blockGroups[x].remaining;
		}

		this.randomSource.seed(this.blockGroups[0].getId() * this.gameMode);
		this.multiplier = 1;
		this.baseScore = 0;
		// Replays the spawn rolls block by block, counting each spawn as if its asteroid were
		// collected, to estimate the reachable score. Example: mode 1 with ratio 1 earns 20 per
		// block until a type 1 spawn sets multiplier 3, then 60 per block. In mode 2, a maxed
		// multiplier turns spawns into 1000 or 2500 points.
		if (this.gameMode != 0) {
			// replay the asteroid spawns to estimate the reachable score
			int pointsPerAsteroid;
			if (this.gameMode == 1) {
				pointsPerAsteroid = 20;
			} else {
				pointsPerAsteroid = 50;
			}

			this.countdown = this.spawnInterval;
			float scorePercentage = (float) this.blockCount / blocksLeft;
			int currentPoints = pointsPerAsteroid;

			for (int x = 0; x < this.blockGroupCount; x++) {
				int blockGroupBlockCount = this.blockGroups[x].remaining;
				for (int y = 0; y < blockGroupBlockCount; y++) {
					blocksLeft--;
					if (blocksLeft >= 20 && (--this.countdown <= 0 || this.randomSource.nextInt(this.countdown) == 0)) {
						this.countdown = this.spawnInterval;
						int asteroidType = this.randomSource.nextInt(2);
						if (this.gameMode == 2) {
							if (asteroidType == 0 && this.multiplier >= 16) {
								this.baseScore += 1000;
							} else if (asteroidType == 0) {
								this.multiplier++;
							} else if (asteroidType == 1 && this.multiplier >= 16) {
								this.baseScore += 2500;
							} else if (asteroidType == 1) {
								this.multiplier += 2;
							}
						} else if (asteroidType == 0) {
							this.multiplier++;
						} else if (asteroidType == 1) {
							this.multiplier += 2;
						}
						if (this.multiplier > 16) {
							this.multiplier = 16;
						}

						currentPoints = pointsPerAsteroid * this.multiplier;
					}
					this.baseScore = (int) (this.baseScore + currentPoints * scorePercentage);
				}
			}

			this.countdown = this.spawnInterval;
			// Reseeding with the same value makes real play draw the same spawn sequence the
			// replay assumed.
			this.randomSource.seed(this.blockGroups[0].getId() * this.gameMode);
		}

		this.countdown = this.spawnInterval;
		// instant with dt 0 makes renderView jump the bounds and the eye straight to the whole
		// field, looking with gravity straight down.
		if (snapCamera) {

			float xMin = Float.MAX_VALUE;
			float xMax = -Float.MAX_VALUE;
			float yMin = Float.MAX_VALUE;
			float yMax = -Float.MAX_VALUE;

			if (!this.hasBoundary) {
				for (int x = 0; x < this.pointCount; x++) {
					if (this.polygonX[x] < xMin) {
						xMin = this.polygonX[x];
					}

					if (this.polygonX[x] > xMax) {
						xMax = this.polygonX[x];
					}
					if (this.polygonY[x] < yMin) {
						yMin = this.polygonY[x];
					}
					if (this.polygonY[x] > yMax) {
						yMax = this.polygonY[x];
					}
				}
			} else {
				xMin = this.boundaryCenter.getX() - this.boundaryRadius;
				xMax = this.boundaryCenter.getX() + this.boundaryRadius;
				yMin = this.boundaryCenter.getY() - this.boundaryRadius;
				yMax = this.boundaryCenter.getY() + this.boundaryRadius;
			}

			Vec3 down = Vec3.obtain(0f, -1f, 0f);
			this.renderView(context, true, 0.0f, xMin, yMin, xMax, yMax, down);
			down.release();
		}

		this.totalScore = 0L;
		this.comboCount = 0;
		this.distance = 0.0f;

		this.timeLeft = this.timeLimit;

		this.lastFireTime = 0L;
		this.spinAngle = this.baseRotation;
		this.mirrorX = this.defaultMirrorX;
		this.mirrorY = this.defaultMirrorY;
		this.queueIndex = 0;
		this.bonusLevel = 1;
		this.bombTimer = 0.0f;
		this.bombCountdown.setVisible(false);
		this.sparkBurst.init();
		if (this.bonus != null) {
			this.bonus.reset();
		}
		this.slowdownTimer = 0.0f;
		this.targetSpeed = 1.0f;
		this.currentSpeed = 1.0f;
		this.currentRate = 1.0f;
		this.targetRate = 1.0f;
		this.rateChangeSpeed = 6.0f;
		// Clears slowdown leftovers, and stopped returns to whatever stop() made the default.
		this.stopped = this.stoppedByDefault;
		this.setTaper(this.currentSpeed);

		this.rebuild();
		this.freezeTimer = 0.0f;
		this.speedMultiplier = 1.0f;
		this.targetSpeedMultiplier = 1.0f;
		context.getRenderer().setIntensity(1.0f);
		this.pullTimer = 0.0f;
		this.magnetEffect.setVisible(false);

		float xMin = Float.MAX_VALUE;
		float xMax = -Float.MAX_VALUE;
		float yMin = Float.MAX_VALUE;
		float yMax = -Float.MAX_VALUE;

		if (this.hasBoundary) {
			xMin = this.boundaryCenter.getX() - this.boundaryRadius;
			xMax = this.boundaryCenter.getX() + this.boundaryRadius;
			yMin = this.boundaryCenter.getY() - this.boundaryRadius;
			yMax = this.boundaryRadius + this.boundaryCenter.getY();
		} else {
			for (int z = 0; z < this.pointCount; z++) {
				if (this.polygonX[z] < xMin) {
					xMin = this.polygonX[z];
				}

				if (this.polygonX[z] > xMax) {
					xMax = this.polygonX[z];
				}

				if (this.polygonY[z] < yMin) {
					yMin = this.polygonY[z];
				}

				if (this.polygonY[z] > yMax) {
					yMax = this.polygonY[z];
				}
			}
		}
		// Snow fills the field's bounding box padded by 50 units, between heights 5 and 40.
		Vec3 lowerCorner = Vec3.obtain(xMin - 50.0f, yMin - 50.0f, 5.0f);
		Vec3 upperCorner = Vec3.obtain(50.0f + xMax, yMax + 50.0f, 40.0f);
		this.snowEffect.setBounds(lowerCorner, upperCorner);
		lowerCorner.release();
		upperCorner.release();
		this.snowEffect.reset();
		for (int x = 0; x < 20; x++) {
			// Life 0 marks each asteroid slot free for trySpawnAsteroid.
			this.asteroids[x].setVisible(false);
			this.asteroids[x].life = 0.0f;
		}

		this.activeBallCount = 0;
		for (int x = 0; x < MAX_LAUNCHED_BALLS; x++) {
			// Only slot 0 starts active. The others wait at the start for a split.
			this.balls[x].node.placeAt(this.ballStart);
			this.balls[x].position.set(this.ballStart.getX(), this.ballStart.getY());
			this.balls[x].velocity.set(0.0f, 0.0f);
			if (x <= 0) {
				this.balls[x].active = true;
				this.activeBallCount++;
			} else {
				this.balls[x].active = false;
			}
			this.balls[x].outside = false;
			this.balls[x].attachedGroup = -1;
			this.balls[x].reset();
		}
	}

	/**
	 * A lighter tick than render: commands advance in preview (no scale change or vibration), and
	 * the alarm meteor and groups move under straight-down gravity at full speed. Time is in
	 * milliseconds; a non-positive step does nothing beyond storing the time, and steps over 100
	 * ms are clamped.
	 */
	public final void update(RenderContext context, long time) {
		int deltaTime = (int) (time - this.currentTime);
		this.currentTime = time;
		if (deltaTime <= 0) {
			return;
		}

		if (deltaTime > 100) {
			deltaTime = 100;
		}
		context.getRenderer().setIntensity(1.0F);
		float dt = deltaTime / 1000.0f;
		this.updateCommands(dt, true);
		Vec3 gravity = Vec3.obtain(0f, -1f, 0f);
		gravity.scale(this.gravityStrength);
		if (this.warningAlarm != null) {
			this.warningAlarm.update(gravity, dt, null);
		}
		for (int x = 0; x < this.blockGroupCount; x++) {
			this.blockGroups[x].update(dt, 1.0F, gravity);
		}
		gravity.release();
	}

	public final void render(RenderContext context, Vec3 gravity, long time, int deltatime) {

		this.currentTime = time;
		if (deltatime == 0) {
			return;
		}

		if (deltatime > 100) {
			deltatime = 100;
		}

		// Gravity direction: input plus gravityOffset, normalised, rotated by spinAngle, then
		// mirrored; mirrorX flips the Y component and mirrorY the X component.
		Vec3 gravityDir = Vec3.obtainCopy(gravity);
		gravityDir.addXY(this.gravityOffset).normalize();

		if (this.spinAngle != 0.0F) {
			Matrix4 m = Matrix4.obtain();
			m.rotate(this.spinAngle);
			gravityDir.transform(m);
			m.release();
		}

		if (this.mirrorX) {
			gravityDir.setComponent(1, -gravityDir.getY());
		}

		if (this.mirrorY) {
			gravityDir.setComponent(0, -gravityDir.getX());
		}

		float dt = deltatime / 1000.0f;
		// 1 while playing, 2 with no active balls, 3 with no blocks left; computeState also
		// commits the combo in the end states.
		int state = this.computeState();

		float oldSpeed = this.currentSpeed;
		// currentSpeed moves toward targetSpeed at 0.5 per second, holding the rate target at 0.05
		// while it moves. Example: from 1 to 0 takes 2 seconds. When play is steady the rate
		// target returns to 1.
		if (this.targetSpeed < this.currentSpeed) {
			this.stopped = false;
			this.targetRate = 0.05f;
			this.currentSpeed = this.currentSpeed - 0.5f * dt;
			if (this.currentSpeed < this.targetSpeed) {
				this.currentSpeed = this.targetSpeed;
				this.targetRate = 1.0f;
			}
		} else if (this.targetSpeed > this.currentSpeed) {
			this.targetRate = 0.05f;
			this.currentSpeed = this.currentSpeed + 0.5f * dt;
			if (this.currentSpeed > this.targetSpeed) {
				this.currentSpeed = this.targetSpeed;
				this.targetRate = 1.0f;
				this.stopped = this.stoppedByDefault;
			}
		} else if (state == 1) {
			this.targetRate = 1.0f;
		}

		// The rate falls at rateChangeSpeed per second and rises at 1 per second, never passing
		// the target.
		if (this.currentRate > this.targetRate) {
			this.currentRate = this.currentRate - this.rateChangeSpeed * dt;
			if (this.currentRate < this.targetRate) {
				this.currentRate = this.targetRate;
			}
		} else if (this.currentRate < this.targetRate) {
			this.currentRate = this.currentRate + 1.0f * dt;
			if (this.currentRate > this.targetRate) {
				this.currentRate = this.targetRate;
			}
		}

		if (this.speedMultiplier > this.targetSpeedMultiplier) {
			this.speedMultiplier = this.speedMultiplier - dt;
			if (this.speedMultiplier < this.targetSpeedMultiplier) {
				this.speedMultiplier = this.targetSpeedMultiplier;
			}
		} else if (this.speedMultiplier < this.targetSpeedMultiplier) {
			this.speedMultiplier = this.speedMultiplier + dt;
			if (this.speedMultiplier > this.targetSpeedMultiplier) {
				this.speedMultiplier = this.targetSpeedMultiplier;
			}
		}

		if (oldSpeed != this.currentSpeed) {
			this.setTaper(this.currentSpeed);
		}

		if (this.bonus != null) {
			// The meteor's slow factor scales the stored rate, and the easing above pulls it back
			// on later frames.
			this.currentRate = this.currentRate * this.bonus.getSlowFactor();
		}

		float stepTime = dt * this.currentRate;
		this.distance += stepTime;
		this.snowEffect.update(stepTime, this.eye, gravityDir);
		// distance mod 8: the ring turns 180 degrees during the first unit of every 8 and rests
		// for the other 7.
		float spin = this.distance - (float) Math.floor(this.distance / 8.0f) * 8.0f;
		if (spin <= 1.0f) {
			this.spinningRing.getChild(0).setRotationZ(spin * 180.0f);
		} else {
			this.spinningRing.getChild(0).setRotationZ(0.0f);
		}

		// Powerup timers count stepped time, so slowing the rate also stretches them.
		if (this.slowdownTimer > 0.0f) {
			this.slowdownTimer -= stepTime;
			if (this.slowdownTimer < 0.0f) {
				this.slowdownTimer = 0.0f;
				this.targetSpeed = 1.0f;
				SpaceOut.soundPlayer.playSound(Assets.BOOST_SOUND);
			}
			this.game.hud.setSlowdownTime(this.slowdownTimer);
		}

		if (this.pullTimer > 0.0f) {
			this.magnetEffect.setVisible(true);
			this.pullTimer -= stepTime;
			if (this.pullTimer < 0.0f) {
				this.pullTimer = 0.0f;
				this.magnetEffect.setVisible(false);
				for (int x = 0; x < MAX_LAUNCHED_BALLS; x++) {
					this.balls[x].power = 1;
				}
			}
			this.game.hud.setPullTime(this.pullTimer);
		}

		if (this.freezeTimer > 0.0f) {
			this.freezeTimer -= stepTime;
			if (this.freezeTimer < 0.0f) {
				this.freezeTimer = 0.0f;
				this.targetSpeedMultiplier = 1.0f;
				// At the end of a freeze the multiplier restarts near 0 and climbs back to 1 at 1
				// per second.
				this.speedMultiplier = 0.01f;
				this.snowEffect.setDensity(0.0f);
			}
			this.game.hud.setFreezeTime(this.freezeTimer);
		}

		// Dims the renderer from full intensity down to half as speedMultiplier goes from 1 to 0.
		context.getRenderer().setIntensity(0.5f * this.speedMultiplier + 0.5f);

		// split the frame into substeps no longer than 1 / stepSize
		int steps = 1;
		float substep = stepTime;
		// Example: stepTime 0.1 and stepSize 20 need 2 substeps of 0.05. The loop stops at 11
		// substeps, so a very long step can still leave substeps above the limit.
		while (substep > 1.0f / this.stepSize && steps <= 10) {
			steps++;
			substep = stepTime / steps;
		}
		if (steps > this.peakStepCount) {
			this.peakStepCount = steps;
		}
		for (int x = 0; x < this.wheelCount; x++) {
			this.wheels[x].spin(stepTime);
		}

		Vec3 scaledGravity = Vec3.obtain();

		// stays true while every ball is out of the field
		boolean allBallsOut = true;

		int trackingBall = -1;
		scaledGravity.setScaled(gravityDir, this.gravityStrength);
		this.sparkBurst.update(scaledGravity, stepTime, this.eye);
		if (this.bombTimer > 0.0f) {
			this.bombCountdown.setVisible(true);
			// Frame is the whole seconds left, clamped to 0..4; within each second the size pulses
			// from 3 up to 5 as the fraction runs out.
			int whole = (int) Math.floor(this.bombTimer);
			float pulse = 1.5f + (1.0f - (this.bombTimer - whole));
			if (whole > 4) {
				whole = 4;
			}
			int frame = whole < 0 ? 0 : whole;
			this.bombCountdown.setFrame(frame);
			this.bombCountdown.setSize(pulse * 2.0f);
			float floor = FloatMath.floor(this.bombTimer);
			this.bombTimer -= stepTime;
			if (this.bombTimer <= 0.0f) {
				this.bombTimer = 0.0f;
				this.bombCountdown.setVisible(false);
				SpaceOut.soundPlayer.playSound(Assets.HIT_GROUP_SOUND);
				// Fewer sparks per ball when many balls are active: 100 minus 4 per ball, at least
				// 20. Example: 3 balls give 88 each.
				int sparks = 100 - this.activeBallCount * 4;
				if (sparks < 20) {
					sparks = 20;
				}
				float burstRadius = 50.0f * (1.0f / this.screenScale);
				float blastRadius = 18.0f * (1.0f / this.screenScale);
				for (int x = 0; x < MAX_LAUNCHED_BALLS; x++) {
					if (this.balls[x].active) {
						this.sparkBurst.spawn(this.balls[x].position.getX(), this.balls[x].position.getY(), burstRadius, sparks);
						for (int y = 0; y < this.blockGroupCount; y++) {
							this.blockGroups[y].explode(this.balls[x].position, scaledGravity, this.superMode ? 2000.0f : blastRadius);
						}
					}
				}
			} else if (floor != FloatMath.floor(this.bombTimer)) {
				playComboSound((int) floor);
			}
		}

		if (this.bonus != null) {
			this.bonus.update(scaledGravity, dt, this.eye);
		}

		Vec3 ballGravity = Vec3.obtain();
		Vec3 averageGravity = Vec3.obtain();
		averageGravity.set(0.0f, 0.0f, 0.0f);

		float left = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		float top = Float.MAX_VALUE;
		float bottom = -Float.MAX_VALUE;

		// All balls move one substep before the next substep starts; the bounds and tracking ball
		// are rebuilt each substep, so the last substep's values frame the camera.
		for (int z = 0; z < steps; z++) {

			trackingBall = -1;

			left = Float.MAX_VALUE;
			right = -Float.MAX_VALUE;
			top = Float.MAX_VALUE;
			bottom = -Float.MAX_VALUE;
			float longestOutTime = -Float.MAX_VALUE;

			allBallsOut = true;

			for (int x = 0; x < MAX_LAUNCHED_BALLS; x++) {

				if (!this.balls[x].active) {
					continue;
				}

				// Wheels bend each ball's gravity by its position; the unscaled directions of all
				// balls and substeps sum into averageGravity for the HUD and the bomb display.
				ballGravity.copyFrom(gravityDir);
				for (int y = 0; y < this.wheelCount; y++) {
					this.wheels[y].pullGravity(ballGravity, this.balls[x].position);
				}

				averageGravity.add(ballGravity);
				ballGravity.scale(this.gravityStrength);

				Ball ball = this.balls[x];

				ballUpdate: {
					// An outside ball has outTime seconds left (3 when it leaves). At 0 it is lost
					// unless it has a respawn point, which puts it back at rest. With under a
					// second left the respawn effect and danger sound start once.
					if (ball.outside) {
						ball.outTime -= substep;
						if (ball.outTime < 0.0F) {
							if (!ball.canRespawn) {
								ball.active = false;
								ball.node.setVisible(false);
								ball.respawnMarker.setVisible(false);
								ball.respawnEffect.setVisible(false);
								this.activeBallCount--;
								break ballUpdate;
							}
							ball.position.copyFrom(ball.respawnPoint);
							ball.velocity.set(0.0F, 0.0F);
							ball.canRespawn = false;
							ball.respawnMarker.setVisible(false);
							ball.outside = !this.isPointInside(ball.position.getX(), ball.position.getY());
							ball.outTime = 0.0F;
						} else if (ball.outTime < 1.0F && ball.canRespawn && ball.respawnTimer == 0.0F) {
							ball.respawnEffect.placeAt(ball.respawnPoint);
							ball.respawnEffect.setVisible(true);
							ball.respawnTimer = 2.0F;
							SpaceOut.soundPlayer.playSound(Assets.DANGER_SOUND);
						}
					}

					// respawnTimer runs from 2 to 0; fade rises 0 to 1 over the first second and
					// falls back, spinning the effect and growing it from 5 to 10.
					if (ball.respawnTimer > 0.0F) {
						ball.respawnEffect.setRotationZ(90.0F * ball.respawnTimer);
						float fade = ball.respawnTimer;
						if (fade > 1.0F) {
							fade = 2.0F - fade;
						}

						ball.respawnEffect.setAlpha(fade);
						float size = fade * 5.0f + 5.0f;
						ball.respawnEffect.setSize(size, size);
						ball.respawnTimer -= substep;
						if (ball.respawnTimer <= 0.0F) {
							ball.respawnTimer = 0.0F;
							ball.respawnEffect.setVisible(false);
						}
					}

					// While positive, bounceBall skips both the wall boost and the maxSpeed clamp.
					if (ball.boostTimer > 0.0F) {
						ball.boostTimer -= substep;
						if (ball.boostTimer <= 0.0F) {
							ball.boostTimer = 0.0F;
						}
					}

					// carry a ball resting on a block group along with the group's movement
					if (ball.attachedGroup >= 0) {
						Matrix4 m = Matrix4.obtain();
						Vector2 anchorWorld = Vector2.obtain();
						Vector2 shift = Vector2.obtain();
						m.setIdentity();
						this.blockGroups[ball.attachedGroup].applyTransform(m);
						// The anchor is the ball's point in the group's own frame; through the
						// group's current transform it shows where the group has moved that point.
						// When that shift goes along the ball's motion, it is also added as
						// velocity, so a moving group carries the ball. The attachment lasts one
						// substep unless a new group hit sets it again.
						anchorWorld.transformFrom(m, ball.anchor);
						shift.setDifferenceOf(anchorWorld, ball.position);
						ball.position.addVector(shift);
						if (shift.dot(ball.velocity) > 0.05f) {
							shift.scale(1.0f / substep);
							ball.velocity.addVector(shift);
						}
						shift.release();
						anchorWorld.release();
						m.release();
						ball.attachedGroup = -1;
					}

					// Friction removes friction * substep of the velocity, capped at all of it.
					// Example: 0.5 * 0.05 leaves 97.5 percent.
					float damping = this.friction * substep;
					if (damping > 1.0f) {
						damping = 1.0f;
					}
					ball.velocity.scale(1.0f - damping);

					int hitEdge = -1;
					float hitTime = Float.MAX_VALUE;
					float hitEdgePos = 0.0f;
					Vector2 normal = Vector2.obtain();
					Vector2 temp = Vector2.obtain();
					// Target is the ballistic end of the substep: position + v * h + g * h^2 / 2.
					temp.setScaledFrom(ball.velocity, substep);
					Vector2 target = Vector2.obtain();
					target.setSum(ball.position, temp);
					temp.setScaledFrom(ballGravity, 0.5f * substep * substep);
					target.addVector(temp);
					Vector2 edgeStart = Vector2.obtain();
					Vector2 edgeNormal = Vector2.obtain();

					// find the first border edge crossed on the way to the target
					for (int y = 0; y < this.pointCount; y++) {
						int prevIndex = y - 1;
						if (y == 0) {
							prevIndex = this.pointCount - 1;
						}

						float startX = this.polygonX[prevIndex];
						float startY = this.polygonY[prevIndex];
						float endX = this.polygonX[y];
						float endY = this.polygonY[y];
						float edgeLen = this.segmentLengths[y];
						// Unit normal of the edge, its direction turned a quarter turn, using the
						// precomputed segment length. startDist and endDist are signed distances
						// of the position and the target from the edge line.
						float normalX = -(endY - startY) / edgeLen;
						float normalY = (endX - startX) / edgeLen;
						edgeStart.set(startX, startY);
						edgeNormal.set(normalX, normalY);

						float offset = -edgeNormal.dot(edgeStart);
						float startDist = edgeNormal.dot(ball.position) + offset;
						float endDist = edgeNormal.dot(target) + offset;

						boolean crossing = false;
						float crossTime = 0.0f;
						// A ball already within one radius (ballRadius) of the edge line counts as
						// touching, with hit time -1.
						if (startDist <= this.ballRadius && startDist >= -this.ballRadius) {
							crossing = true;
							crossTime = -1.0f;
						}
						boolean frontSide;
						// crossTime is the fraction of the move at which the distance reaches one
						// radius on either side. Example: startDist 3, endDist -1, radius 1 gives
						// (3 - 1) / 4 = 0.5.
						if (startDist > this.ballRadius && endDist < this.ballRadius) {
							crossTime = (startDist - this.ballRadius) / (startDist - endDist);
							frontSide = true;
							crossing = true;
						} else if (startDist < -this.ballRadius && endDist > -this.ballRadius) {
							crossTime = (this.ballRadius + startDist) / (startDist - endDist);
							frontSide = false;
							crossing = true;
						} else {
							frontSide = true;
						}

						if (crossing && crossTime < hitTime) {
							temp.lerpFrom(ball.position, target, crossTime);
							float hitX = temp.getX();
							float hitY = temp.getY();
							float probeX = hitX - normalX;
							float probeY = hitY - normalY;
							// edgePos is where the contact falls along the edge, 0 at its start
							// and 1 at its end. The margin extends both ends by one radius so
							// corners are caught; touching contacts get no margin. Balls inside
							// hit only front sides, balls outside only back sides.
							float denom = (endY - startY) * (probeX - hitX) - (endX - startX) * (probeY - hitY);
							if (denom != 0.0f) {
								float edgePos = ((hitY - startY) * (probeX - hitX) - (hitX - startX) * (probeY - hitY)) / denom;
								float margin = this.ballRadius * 1.0f / edgeLen;
								if (crossTime < 0.0f) {
									margin = 0.0f;
								}
								if (edgePos >= -margin && edgePos <= margin + 1.0f
										&& (!ball.outside && frontSide || ball.outside && !frontSide)) {
									normal.copyFrom(edgeNormal);
									if (!frontSide) {
										normal.negate();
									}
									hitEdgePos = edgePos;
									hitTime = crossTime;
									hitEdge = y;
								}
							}
						}
					}

					boolean free;
					if (hitEdge != -1) {
						boolean solid;
						if (!this.stationary) {
							// look up whether the hit segment of this edge is solid
							float margin = this.ballRadius * 1.0f / this.segmentLengths[hitEdge];
							float lowerBound = -margin;
							int segment = this.segmentTargets[hitEdge];
							int i = 0;
							while (true) {
								if (i > this.sampleCounts[hitEdge]) {
									solid = true;
									break;
								}
								float sampleFractions = i == this.sampleCounts[hitEdge] ? 1.0f + margin : this.sampleFractions[segment];
								if (hitEdgePos >= lowerBound && hitEdgePos <= sampleFractions) {
									solid = this.isFixed[segment];
									break;
								}
								segment++;
								if (segment >= this.weightCount) {
									segment -= this.weightCount;
								}
								i++;
							}
						} else {
							solid = !this.stopped;
						}

						if (solid) {
							// Each solid border hit counts down hitCounter; at zero the pending
							// combo is scored.
							if (--this.hitCounter <= 0) {
								this.commitCombo();
							}

							if (hitTime < 0.0f) {
								// already touching: push the ball back onto the edge
								int prevIndex = hitEdge - 1;
								if (hitEdge == 0) {
									prevIndex = this.pointCount - 1;
								}

								float minX = this.polygonX[prevIndex];
								float minY = this.polygonY[prevIndex];
								float maxX = this.polygonX[hitEdge];
								float maxY = this.polygonY[hitEdge];

								temp.setScaledFrom(normal, this.ballRadius + 0.01f);
								ball.position.set(minX + (maxX - minX) * hitEdgePos,
										minY + hitEdgePos * (maxY - minY)).addVector(temp);
								// Zero fraction lets bounceBall keep the pushed-out position
								// instead of moving toward the target.
								hitTime = 0.0f;
							}
							this.bounceBall(ball, hitTime, target, normal);
							free = false;
						} else {
							free = true;
						}
					} else {
						free = true;
					}

					if (free) {
						ball.attachedGroup = -1;
						int groupIndex = 0;
						while (groupIndex < this.blockGroupCount) {
							// Only the first group in index order that the sweep hits counts, and
							// any group hit resets hitCounter to the active ball count.
							float groupHit = this.blockGroups[groupIndex].sweepCollide(ball, target, this.ballRadius, normal);
							if (!(groupHit >= 0.0f)) {
								groupIndex++;
								continue;
							}
							this.hitCounter = this.activeBallCount;
							// With power 0 the ball bounces, its power refills to 5 under pull or
							// 1 otherwise, and it attaches to the group at its anchor. With power
							// left, it only moves to the hit point and carries on through.
							if (ball.power == 0) {
								this.bounceBall(ball, groupHit, target, normal);
								if (this.pullTimer > 0.0f) {
									ball.power = 5;
								} else {
									ball.power = 1;
								}

								Matrix4 m = Matrix4.obtain();
								m.setIdentity();
								ball.attachedGroup = groupIndex;
								this.blockGroups[groupIndex].applyTransform(m);
								ball.position.transformFrom(m, ball.anchor);
								m.release();
							} else {
								ball.position.moveToward(target, groupHit);
							}
							free = false;
							break;
						}

						if (free) {
							// No contact: integrate the full substep, x += v * h + g * h^2 / 2,
							// then v += g * h.
							temp.setScaledFrom(ball.velocity, substep);
							ball.position.addVector(temp);
							temp.setScaledFrom(ballGravity, 0.5f * substep * substep);
							ball.position.addVector(temp);
							temp.setScaledFrom(ballGravity, substep);
							ball.velocity.addVector(temp);
						}
					}

					// Entering the field cancels any respawn countdown; leaving it starts a
					// 3-second outTime and, in play, a 100 ms vibration.
					if (this.isPointInside(ball.position.getX(), ball.position.getY())) {
						if (ball.outside) {
							ball.outside = false;
							ball.respawnEffect.setVisible(false);
							ball.respawnTimer = 0.0F;
						}
					} else if (!ball.outside) {
						ball.outTime = 3.0F;
						ball.outside = true;
						if (state == 1 && this.game.vibrateOn) {
							context.vibrate(100);
						}
					}
					temp.release();
					target.release();
					edgeStart.release();
					edgeNormal.release();
					normal.release();
				}

				ball.node.setTranslation(ball.position.getX(), ball.position.getY(), 2.0f);
				if (this.bonus != null && state == 1) {
					this.bonus.checkCollision(ball.position, this.game.hud, this);
				}

				// Balls inside, and outside balls that can respawn (by their respawn point), widen
				// the camera bounds. Every outside ball competes to be tracked by the largest
				// outTime.
				if (!ball.outside) {
					allBallsOut = false;
					if (ball.position.getX() < left) {
						left = ball.position.getX();
					}
					if (ball.position.getX() > right) {
						right = ball.position.getX();
					}
					if (ball.position.getY() < top) {
						top = ball.position.getY();
					}
					if (ball.position.getY() > bottom) {
						bottom = ball.position.getY();
					}
				} else {
					if (ball.canRespawn) {
						allBallsOut = false;
						if (ball.respawnPoint.getX() < left) {
							left = ball.respawnPoint.getX();
						}
						if (ball.respawnPoint.getX() > right) {
							right = ball.respawnPoint.getX();
						}
						if (ball.respawnPoint.getY() < top) {
							top = ball.respawnPoint.getY();
						}
						if (ball.respawnPoint.getY() > bottom) {
							bottom = ball.respawnPoint.getY();
						}
					}

					if (ball.outTime > longestOutTime) {
						longestOutTime = ball.outTime;
						trackingBall = x;
					}
				}
			}

			// Commands advance once per substep in real (non-preview) mode, scaled by
			// speedMultiplier so a freeze halts scripted motion.
			this.updateCommands(this.speedMultiplier * substep, false);
		}

		averageGravity.normalize();
		this.game.hud.updateGravityIndicator(averageGravity);
		this.bombCountdown.setOrbit(averageGravity, Vec3.UNIT_Z);
		if (state == 1) {
			// The time limit only runs during play, slowed by both the rate and the freeze, and
			// never drops below 0.
			this.timeLeft -= this.speedMultiplier * stepTime;
			if (this.timeLeft < 0.0f) {
				this.timeLeft = 0.0f;
			}
			this.game.hud.setTimeBonusLabel(this.timeLeft);
		}

		if (this.pullTimer > 0.0f) {
			this.magnetEffect.update(this.currentTime, this.balls);
		}

		// While the speed is easing, or once the level is cleared, the view widens to take in the
		// whole field.
		if (this.targetSpeed != this.currentSpeed || state == 3) {
			if (!this.hasBoundary) {
				for (int i = 0; i < this.pointCount; i++) {
					if (this.polygonX[i] < left) {
						left = this.polygonX[i];
					}
					if (this.polygonX[i] > right) {
						right = this.polygonX[i];
					}
					if (this.polygonY[i] < top) {
						top = this.polygonY[i];
					}
					if (this.polygonY[i] > bottom) {
						bottom = this.polygonY[i];
					}
				}
			} else {
				left = this.boundaryCenter.getX() - this.boundaryRadius;
				right = this.boundaryCenter.getX() + this.boundaryRadius;
				top = this.boundaryCenter.getY() - this.boundaryRadius;
				bottom = this.boundaryRadius + this.boundaryCenter.getY();
			}
		}
		// With every ball lost, the camera centres on the ball with the most outTime left.
		if (allBallsOut && trackingBall != -1 && state != 3) {
			right = this.balls[trackingBall].position.getX();
			bottom = this.balls[trackingBall].position.getY();
			left = right;
			top = bottom;
		}
		// A shielded meteor overrides everything with a fixed 33.5-unit box around it.
		if (this.bonus != null && this.bonus.isShielded()) {
			left = this.bonus.getPosition().getX() - 16.75f;
			right = this.bonus.getPosition().getX() + 16.75f;
			top = this.bonus.getPosition().getY() - 16.75f;
			bottom = this.bonus.getPosition().getY() + 16.75f;
		}
		if (this.activeBallCount > 0) {
			this.renderView(context, false, dt, left, top, right, bottom, gravityDir);
		}

		for (int x = 0; x < this.blockGroupCount; x++) {
			this.blockGroups[x].update(stepTime, this.speedMultiplier, scaledGravity);
		}

		// Asteroids drift toward a point 5 / screenScale against the average gravity, with
		// gravityOffset removed.
		Vec3 newPosition = Vec3.obtainCopy(averageGravity).subtractXY(this.gravityOffset);
		newPosition.scale(-5.0f / this.screenScale);

		Vec3 cameraVelocity = Vec3.obtainCopy(averageGravity).subtractXY(this.gravityOffset).normalize();
		Vector2 direction = Vector2.obtain();
		Vector2 bestDirection = Vector2.obtain();

		for (int x = 0; x < 20; x++) {
			// Asteroids whose update returns false are, during play, pulled toward the nearest
			// active ball, and any ball within 4 / screenScale collects them. Types 0 and 1 raise
			// bonusLevel by 1 or 2, capped at 16; types 2 and 3 add 1000 or 2500 points.
			if (!this.asteroids[x].update(gravity, cameraVelocity, newPosition, substep, this.screenScale, this.bonusLevel >= 16) && state == 1) {
				float bestDistance = Float.MAX_VALUE;
				for (int y = 0; y < MAX_LAUNCHED_BALLS; y++) {
					if (this.balls[y].active) {
						direction.setDifference(this.balls[y].position, this.asteroids[x].getPosition());
						float distance = direction.length();
						if (distance < bestDistance) {
							bestDirection.copyFrom(direction);
							bestDistance = distance;
						}
						if (distance < 4.0F / this.screenScale) {
							int type = this.asteroids[x].getType();
							if (type == 0) {
								this.bonusLevel++;
								SpaceOut.soundPlayer.playSound(Assets.BONUS_LEVEL_SOUND);
							} else if (type == 1) {
								this.bonusLevel += 2;
								SpaceOut.soundPlayer.playSound(Assets.BONUS_LEVEL_SOUND);
							} else if (type == 2) {
								this.totalScore += 1000L;
								SpaceOut.soundPlayer.playSound(Assets.SCORE_BONUS_SOUND);
							} else if (type == 3) {
								this.totalScore += 2500L;
								SpaceOut.soundPlayer.playSound(Assets.SCORE_BONUS_SOUND);
							}
							if (this.bonusLevel > 16) {
								this.bonusLevel = 16;
							}
							this.asteroids[x].collect(cameraVelocity);
						}
					}
				}
				this.asteroids[x].attract(bestDirection, substep);
			}
		}
		cameraVelocity.release();
		bestDirection.release();
		direction.release();
		newPosition.release();
		averageGravity.release();
		ballGravity.release();
		gravityDir.release();
		scaledGravity.release();
		// The HUD shows the pending combo: pointsStep * (combo - 1), with a multiplier of combo /
		// 15 capped at 45 outside mode 0.
		int earned = 0;
		int multiplier = 1;
		if (this.comboCount > 1) {
			earned = this.pointsStep * (this.comboCount - 1);
			multiplier = this.comboCount / 15;
		}

		if (this.gameMode != 0 && multiplier > 45) {
			multiplier = 45;
		}
		this.game.hud.setPointsLabel(this.totalScore, earned, multiplier);
		this.game.hud.setMultiplier(this.bonusLevel);
	}

	/**
	 * Saves only on change. A collected gem marks the bonus hit, clears the alarm and starts a
	 * 5-second alarm flash.
	 */
	public final void setGem(boolean collected) {
		if (this.bonus == null) {
			return;
		}
		if (this.gemCollected != collected) {
			this.game.saveLevelGem(this, collected);
		}
		this.gemCollected = collected;
		this.bonus.setHit(collected);
		this.warningAlarm.setHit(!collected);
		if (collected) {
			this.warningAlarm.setFlashTimer(5.0f);
		}
	}

	/**
	 * Score as a percent of computeScoreTarget. Example: 4720 of a 9440 target gives 50.
	 */
	public final float scoreToPercent(long score) {
		float percentage;
		if (this.gameMode == 0) {
			percentage = (float) score / this.computeScoreTarget();
		} else {
			percentage = (float) score / this.computeScoreTarget();
		}
		percentage *= 100.0f;
		return percentage;
	}

	/**
	 * Type 5 adds velocity per second to spinAngle, which render uses to turn gravity.
	 */
	public final void addGravityRotateCommand(int index, float velocity, float duration, int next) {
		this.commands[index].type = 5;
		this.commands[index].duration = duration;
		this.commands[index].rate = velocity;
		this.commands[index].next = next;
	}

	public final void setGravityOffset(Vector2 v) {
		this.gravityOffset.copyFrom(v);
	}

	/**
	 * Makes stopped the default, so the slowdown recovery in render restores it.
	 */
	@Override
	public final void stop() {
		this.stoppedByDefault = true;
		this.stopped = true;
	}

	public final void armFirstCommand() {
		this.pendingCommand = 0;
	}

	public final void setBallStart(float x, float y) {
		this.ballStart.set(x, y);
	}

	/**
	 * Fires at most once per 750 ms of frame time, and only after armFirstCommand.
	 */
	public final void firePendingCommand() {
		if (this.pendingCommand != -1 && this.currentTime > this.lastFireTime + 750L) {
			this.triggerCommand(this.pendingCommand);
			this.lastFireTime = this.currentTime;
		}
	}

	public final void addSpinningWheel(int texture) {
		// Only 2 wheels fit.
		this.wheels[this.wheelCount] = new SpinningWheel(this, texture);
		// Wheels draw as overlays; render spins them by stepped time and lets them bend each
		// ball's gravity.
		this.addOverlay(this.wheels[this.wheelCount]);
		this.wheelCount++;
	}

	public final long getCurrentTime() {
		return this.currentTime;
	}

	/**
	 * Points count immediately: pointsPerUnit * amount * bonusLevel, with the combo bonus held
	 * until commitCombo. Example: mode 1, amount 3, bonusLevel 2 gives 120. Zero or negative
	 * amounts leave comboCount alone.
	 */
	public final void addCombo(int amount) {
		this.totalScore += (long) (this.pointsPerUnit * amount * this.bonusLevel);
		if (amount > 0) {
			this.comboCount += amount;
		}
	}

	public final String getLevelName() {
		return this.levelName;
	}

	public final void setStartPhase(float phase) {
		this.startPhase = phase;
		this.setPhase(this.startPhase);
	}

	/**
	 * Resets the chain from index and runs only that slot; the rest wait until their predecessor
	 * finishes and starts them.
	 */
	public final void triggerCommand(int index) {
		this.clearCommandChain(index);
		this.commands[index].running = true;
	}

	public final SceneNode getHud() {
		return this.hud;
	}

	public final void setStepSize(float size) {
		this.stepSize = size;
	}

	public final void activateCommand(int index) {
		// autoStart 1 makes startLevel trigger this slot.
		this.commands[index].autoStart = 1;
	}

	public final void toggleLinkedSwitches(int linkId) {
		for (int i = 0; i < this.blockGroupCount; i++) {
			this.blockGroups[i].toggleLinkedSwitches(linkId);
		}
	}

	public final void toggleLinkedTimedSwitches(int linkId) {
		for (int i = 0; i < this.blockGroupCount; i++) {
			this.blockGroups[i].toggleLinkedTimedSwitches(linkId);
		}
	}

	/**
	 * Appends to the 8-entry queue that nextPowerup cycles through.
	 */
	public final void queuePowerup(int powerupType) {
		this.powerupQueue[this.queueSize++] = powerupType;
	}

	public final int getLevelNumber() {
		return this.levelNumber;
	}

	public final long getTotalScore() {
		return this.totalScore;
	}

	public final float getTimeLeft() {
		return this.timeLeft;
	}

	public final long getLevelScore() {
		return this.levelScore;
	}

	/**
	 * Drains the rate from 1 to 0 over 4 seconds, freezing stepped time. render sets targetRate
	 * back to 1 in steady play, so this holds only when the level is not in play or the speed is
	 * easing.
	 */
	public final void freezeRate() {
		this.targetRate = 0.0F;
		this.rateChangeSpeed = 0.25F;
	}

	/**
	 * Sends every active ball on at 100 * ballRadius along its current direction; the one-second
	 * boost keeps bounceBall from clamping that speed.
	 */
	public final void launchBalls() {
		SpaceOut.soundPlayer.playSound(Assets.LOCK_SOUND);
		for (int i = 0; i < MAX_LAUNCHED_BALLS; i++) {
			if (this.balls[i].active) {
				this.balls[i].velocity.normalize().scale(100.0F * this.ballRadius);
				this.balls[i].boostTimer = 1.0F;
			}
		}
	}

	public final int getMeteorSize() {
		// -1 unless there is a meteor and it has been hit.
		if (this.bonus == null || !this.bonus.isHit()) {
			return -1;
		}
		return this.bonus.getSize();
	}

	/**
	 * Cleared beats out of balls: with no blocks left the result is 3 even with no active balls.
	 * Repeated calls are harmless, since committing an empty combo adds 0.
	 */
	public final int computeState() {
		int blocksLeft = 0;
		for (int group = 0; group < this.blockGroupCount; group++) {
			blocksLeft += this.blockGroups[group].remaining;
		}
		if (blocksLeft <= 0) {
			this.commitCombo();
			return 3;
		}
		if (this.activeBallCount <= 0) {
			this.commitCombo();
			return 2;
		}
		return 1;
	}

	public final void flipRotation() {
		// startLevel copies this into spinAngle, turning gravity half a turn for the whole run.
		this.baseRotation = 180.0f;
	}

	public final float getTimeLimit() {
		return this.timeLimit;
	}

	/**
	 * Always uses slot 10: type 18 toggles mirrorY once and ends the chain.
	 */
	public final void queueToggleMirror() {
		this.commands[10].type = 18;
		this.commands[10].duration = 1.0F;
		this.commands[10].next = -1;
	}

	/**
	 * autoStart 2 makes startLevel start slot 0's chain already paused.
	 */
	public final void startFirstCommandPaused() {
		this.commands[0].autoStart = 2;
	}
}
