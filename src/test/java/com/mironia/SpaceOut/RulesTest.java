/*
 * Robolectric tests that check the game's level, block, ball, scoring and score-upload rules by
 * driving the game's own classes through a GameHost. Each test gets a fresh host, and the shared
 * `time` value starts from the host renderer's clock. The helpers build and start a catalog level,
 * step it in 20 ms frames under a fixed gravity, find its block group and read private fields by
 * reflection. Score tests count the requests recorded by ServerStandIn, filtered to one level
 * name.
 */
package com.mironia.SpaceOut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.host.GameHost;
import com.mironia.host.ServerStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, through the game's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	GameHost host;
	SpaceOut game;
	RenderContext ctx;
	/**
	 * Game clock passed to each render call. play advances it 20 ms per frame, so later play calls
	 * carry on from where the earlier ones stopped.
	 */
	long time;

	@Before
	public void start() {
		host = new GameHost();
		host.waitMs(2000);
		// The activity and renderer context are read from the host only after the two-second wait.
		game = (SpaceOut) host.activity;
		ctx = host.renderer;
		time = ctx.getTime();
	}

	/**
	 * Builds the numbered level from a new catalog and starts it in the given mode. Every test
	 * using this helper gets the same three startLevel flags.
	 */
	LevelScreen level(int number, int mode) {
		LevelScreen level = new LevelCatalog(game).build(ctx.getRenderer(), number);
		level.startLevel(ctx, mode, true, true, false);
		return level;
	}

	/**
	 * Steps the level for ms milliseconds in 20 ms frames under gravity (gx, gy, 0). For example,
	 * 900 gives 45 frames and 910 gives 46, so a remainder rounds up to a whole frame.
	 */
	void play(LevelScreen level, float gx, float gy, long ms) {
		Vec3 gravity = new Vec3(gx, gy, 0);
		for (long t = 0; t < ms; t += 20) {
			level.render(ctx, gravity, time += 20, 20);
			// Drawing lays the walls out again after the script moves them.
			level.rebuild();
		}
	}

	/**
	 * Scans the children from index 0 with no upper bound and returns the first one that is a
	 * BlockGroup.
	 */
	static BlockGroup blocks(LevelScreen level) {
		for (int i = 0; ; i++) {
			if (level.getChild(i) instanceof BlockGroup) return (BlockGroup) level.getChild(i);
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field inherited from a
	 * superclass throws NoSuchFieldException here.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void starsFollowThePercentageAndTheUnverifiedLockCapsThem() {
		// The pairs put 20 at 1 star but 20.5 at 2, keep 40 at 2 and 80 at 3, so each band
		// includes its upper value.
		float[] percent = {0, 20, 20.5f, 40, 41, 80, 81};
		int[] stars = {0, 1, 2, 2, 3, 3, 4};
		ComboIndicator.setLevelLocked(false);
		for (int i = 0; i < percent.length; i++) assertEquals(stars[i], ComboIndicator.levelFor(percent[i]));
		// While locked, 95 percent gives only 1 star and 0 still gives 0. The finally block clears
		// this static flag so later tests see it off.
		ComboIndicator.setLevelLocked(true);
		try {
			assertEquals(1, ComboIndicator.levelFor(95));
			assertEquals(0, ComboIndicator.levelFor(0));
		} finally {
			ComboIndicator.setLevelLocked(false);
		}
	}

	@Test
	public void pointsFollowTheModeAndTheMultiplierPowerupDoublesThemUpToSixteen() {
		LevelScreen normal = level(1, 1);
		normal.addCombo(1);
		assertEquals(20, normal.getTotalScore());
		// Doubling five times from 1 would give 32. The expected 20 × 16 = 320 for the next combo
		// shows the multiplier stops at 16, for a total of 340.
		for (int i = 0; i < 5; i++) normal.onPowerupTriggered(new Vec3(), 6);
		normal.addCombo(1);
		assertEquals(20 + 20 * 16, normal.getTotalScore());
		LevelScreen expert = level(1, 2);
		expert.addCombo(2);
		assertEquals(100, expert.getTotalScore());
		// The star percentage grows with the score toward the level's target.
		assertEquals(0f, expert.scoreToPercent(0), 0f);
		// Twice the score gives twice the percentage, so the mapping is proportional.
		assertEquals(2 * expert.scoreToPercent(1000), expert.scoreToPercent(2000), 1e-3f);
	}

	@Test
	public void solidWallsBounceTheBallAndAGapLosesIt() {
		LevelScreen walled = level(1, 1);
		play(walled, -1, 0, 20000);
		// Under leftward gravity for 20 s, level 1 ends in state 1 and level 3 in state 2. The
		// test name ties these states to a bounced ball and a lost one.
		assertEquals(1, walled.computeState());
		LevelScreen gapped = level(3, 1);
		play(gapped, -1, 0, 20000);
		assertEquals(2, gapped.computeState());
	}

	@Test
	public void blocksBreakUnderTheBallAndBombsClearTheField() throws Exception {
		LevelScreen level = level(1, 1);
		BlockGroup blocks = blocks(level);
		int before = blocks.remaining;
		play(level, -0.7f, -0.7f, 10000);
		assertTrue(blocks.remaining < before);
		assertTrue(level.getTotalScore() > 0);
		// Powerup 16 is fired. Then 2.5 s of downward gravity must leave no blocks and end the
		// level in state 3.
		level.onPowerupTriggered(new Vec3(0, -1, 0), 16);
		play(level, 0, -1, 2500);
		assertEquals(0, blocks.remaining);
		assertEquals(3, level.computeState());
	}

	@Test
	public void groupsCarryARestingBallTurnInPlaceAndBounceItOffTheirSides() throws Exception {
		// Two identical levels are used. Only the carried one has its ball tied to group 0, so any
		// x difference after one frame comes from the anchor shift.
		LevelScreen carried = level(1, 1), still = level(1, 1);
		Ball a = ((Ball[]) field(carried, "balls"))[0], b = ((Ball[]) field(still, "balls"))[0];
		BlockGroup group = blocks(carried);
		Matrix4 m = new Matrix4().setIdentity();
		group.applyTransform(m);
		Matrix4 inverse = new Matrix4();
		inverse.setInverseOf(m);
		// The anchor the ball rests on has moved 1 to the right with its group since the last step.
		a.anchor.transformFrom(inverse, new Vector2(a.position.getX() + 1, a.position.getY()));
		a.attachedGroup = 0;
		a.velocity.set(0, 0);
		b.velocity.set(0, 0);
		Vec3 down = new Vec3(0, -1, 0);
		carried.render(ctx, down, time + 20, 20);
		still.render(ctx, down, time + 20, 20);
		// Both balls start still and take one 20 ms frame under downward gravity. The carried one
		// must end exactly 1 further right.
		assertEquals(1, a.position.getX() - b.position.getX(), 1e-3f);

		float x = group.getPosition().getX(), y = group.getPosition().getY();
		// A 30 degree spin must leave the group position unchanged to 1e-4.
		group.spin(30);
		assertEquals(x, group.getPosition().getX(), 1e-4f);
		assertEquals(y, group.getPosition().getY(), 1e-4f);

		// Mostly downward past the left side of the bottom-left block: the side is hit, and the
		// bottom edges, which the move ends short of, leave the side's normal.
		((MovingBlock[]) field(group, "cells"))[0].state = 1;
		// The endpoints are given in group space and mapped to world space by m, the group's
		// current transform.
		Vector2 from = new Vector2(-2.6f, -0.5f).transform(m), to = new Vector2(-2.4f, -1.5f).transform(m);
		a.position.copyFrom(from);
		a.velocity.set(0.3f, 0);
		Vector2 normal = new Vector2();
		// A non-negative return means a hit, and the contact normal is written into the vector
		// passed in.
		assertTrue(group.sweepCollide(a, to, 0.5f, normal) >= 0);
		assertEquals(-1, normal.getX(), 1e-4f);
		assertEquals(0, normal.getY(), 1e-4f);
	}

	@Test
	public void theSplitPowerupDoublesTheBallsInPlay() throws Exception {
		LevelScreen level = level(1, 1);
		// Powerup 1 doubles the active balls each time it fires: 1 to 2, then 2 to 4.
		level.onPowerupTriggered(new Vec3(0, -1, 0), 1);
		assertEquals(2, field(level, "activeBallCount"));
		level.onPowerupTriggered(new Vec3(0, -1, 0), 1);
		assertEquals(4, field(level, "activeBallCount"));
	}

	@Test
	public void commandsRunTheirTimersMessagesGroupMovesAndGravityTurns() throws Exception {
		LevelScreen level = new LevelCatalog(game).build(ctx.getRenderer(), 1);
		// The commands are numbered 0 to 3, and the last argument of each names the next index,
		// with -1 after the gravity turn. Command 0 is activated before the level starts.
		level.addWaitCommand(0, 1, 1);
		level.addMessageCommand(1, "Brace yourself", 2);
		level.addSpinCommand(2, 0, 90, 1, 3);
		level.addGravityRotateCommand(3, 180, 1, -1);
		level.activateCommand(0);
		level.startLevel(ctx, 1, true, true, false);
		BlockGroup blocks = blocks(level);
		float[] start = transformed(blocks);
		// Timeline: no message at 900 ms, one by 1100 ms, group moved by 2100 ms, and spinAngle at
		// 180 by 3200 ms.
		play(level, 0, -1, 900);
		assertEquals(0, messages());
		play(level, 0, -1, 200);
		assertEquals(1, messages());
		play(level, 0, -1, 1000);
		assertNotEquals(start[0], transformed(blocks)[0], 1e-3f);
		play(level, 0, -1, 1100);
		assertEquals(180f, (Float) field(level, "spinAngle"), 1e-2f);
	}

	/**
	 * Maps the point (10, 0, 0) through the group's current transform, so a turn of the group
	 * shows as a change in x.
	 */
	float[] transformed(BlockGroup group) {
		Matrix4 m = new Matrix4().setIdentity();
		group.applyTransform(m);
		Vec3 p = new Vec3(10, 0, 0).transform(m);
		return new float[] {p.getX(), p.getY()};
	}

	/**
	 * Reads the HUD's private queueSize as the count of queued messages.
	 */
	int messages() throws Exception {
		return (Integer) field(game.hud, "queueSize");
	}

	@Test
	public void theFiveStagesWithNoKeyBuildAndRunTheirScripts() {
		// Each stage is built as level 11 and must reach a non-zero state within 5 s. Its
		// primaryName labels a failing assertion.
		LevelCatalog catalog = new LevelCatalog(game);
		GlRenderer renderer = ctx.getRenderer();
		BaseStage[] stages = {new EngineLevel(catalog, "circle7", "The Engine"),
				new TrailBlazerLevel(catalog, "switch1", "Trail Blazer"),
				new PatternLevel(catalog, "perfect5", "It's a trap!"),
				new FlipperLevel(catalog, "classic4", "Pinball Wizard"),
				new GravityLevel(catalog, "gravity6", "Gravity Lab")};
		for (BaseStage stage : stages) {
			LevelScreen level = stage.build(renderer, 11);
			level.startLevel(ctx, 1, true, true, false);
			play(level, 0, -1, 5000);
			assertTrue(stage.primaryName, level.computeState() > 0);
		}
	}

	@Test
	public void pristineBlocksAreCompactedByType() throws Exception {
		Method update = BlockGroup.class.getDeclaredMethod("doPristineUpdate", java.nio.Buffer.class, int.class,
				int[].class, int.class, byte[].class, short[].class, int.class);
		update.setAccessible(true);
		// A 32-byte direct native-order buffer holds 16 shorts, enough for the 6 indices written.
		ShortBuffer out = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asShortBuffer();
		int[] offsets = new int[3];
		// Slots: intact type 1, broken, intact type 0, intact type 1; two indices each.
		byte[] state = {1, 1, 0, 0, 1, 0, 1, 1};
		short[] indices = {10, 11, 20, 21, 30, 31, 40, 41};
		// The arguments are 2 types, 4 slots and 2 indices per slot. The state bytes hold an
		// intact flag and then a type for each slot.
		update.invoke(blocks(level(1, 1)), out, 2, offsets, 4, state, indices, 2);
		// Offsets hold the start of each type in the output plus the end. Type 0 starts at 0, type
		// 1 at 2, and 6 indices are written in all. The broken slot's 20 and 21 are dropped.
		assertArrayEquals(new int[] {0, 2, 6}, offsets);
		short[] written = new short[6];
		out.get(0, written);
		assertArrayEquals(new short[] {30, 31, 10, 11, 40, 41}, written);
	}

	@Test
	public void scoresAreQueuedRefreshedAfterHalfAnHourAndSentAgainAfterABadReply() throws Exception {
		ScoreManager scores = new ScoreManager(ctx, "Lite", "Market");
		// With no reply yet, the rank is -1.
		assertEquals(-1, scores.getRank("simple3", 700, 1, null, null));
		scores.submitScore("simple3", 700, 1, null, null);
		awaitRequests(1);
		// Asking twice queues one request, and the answer is kept for half an hour.
		assertEquals(1, scores.getRank("simple3", 700, 1, null, null));
		assertEquals(700, scores.getHighScore("simple3", 700, 1, null, null));
		Thread.sleep(300);
		assertEquals(1, requests());
		// The clock moves 31 minutes, past the half-hour keep time, and the next reply is made
		// unparseable.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(31));
		ServerStandIn.nextScoreReply = "not json";
		scores.getRank("simple3", 700, 1, null, null);
		awaitRequests(2);
		// After the bad reply, the rank stored in preferences still holds the earlier 1.
		assertEquals(1, ctx.getInt("LevelRank1:simple3", 0));
		// The request stays queued and is sent again after a back-off, until it is answered.
		awaitRequests(3);
		Thread.sleep(500);
		assertEquals(3, requests());
	}

	/**
	 * Polls every 50 ms for up to 100 tries (about 5 s), then asserts the exact count, so too many
	 * requests fail as well as too few.
	 */
	void awaitRequests(int count) throws InterruptedException {
		for (int i = 0; i < 100 && requests() < count; i++) Thread.sleep(50);
		assertEquals(count, requests());
	}

	static long requests() {
		// Counts only the recorded requests whose form field "level" is "simple3".
		return ServerStandIn.requests.stream().filter(r -> "simple3".equals(r.form.get("level"))).count();
	}
}
