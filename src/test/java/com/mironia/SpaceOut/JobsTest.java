/*
 * Drives the whole program through GameHost under Robolectric, using only taps, drags, tilts, Back
 * and lifecycle calls, then checks saved preferences, analytics entries, score server requests,
 * sounds and music. Every test first runs reset and then start, because the helpers use host,
 * which start creates. The analytics log in GoogleAnalyticsTracker.tracked and the requests in
 * ServerStandIn are static and are shared by the program and the test. MediaPlayers are collected
 * through a create listener, so music() can read the latest track. Time is simulated unless
 * waitReal switches the host to real time.
 */
package com.mironia.SpaceOut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Vibrator;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mironia.SpaceOutLite.R;
import com.mironia.Z3DLib.SoundManager;
import com.mironia.host.GameHost;
import com.mironia.host.ServerStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Each job of the program, started as the start starts it and driven by input only. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	// Button centres in screen pixels (800 x 480, origin top left).
	static final float[] LEFT = {48, 240}, RIGHT = {752, 240}, PLAY = {544, 408}, QUIT = {728, 408},
			SOUND = {48, 432}, MUSIC = {120, 432}, VIBRATE = {192, 432}, MODE = {288, 432},
			CORNER = {728, 72}, FIELD = {400, 240};
	/**
	 * Level keys in page order: index i is level i + 1. Level 1 is intro1, level 2 is intro2 and
	 * level 3 is simple1, matching the "page /level/<key>" entries and the
	 * "LevelScore<mode>:<key>" preference names.
	 */
	static final String[] KEYS = {"intro1", "intro2", "simple1", "simple6", "circle3", "simple9",
			"constel3", "simple3", "circle1", "torque5"};

	/**
	 * A new host is made by each start, so a test that starts twice destroys the first host
	 * beforehand.
	 */
	GameHost host;
	/**
	 * Every player created during the test, in creation order, so the last one is the track
	 * playing now.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<>();

	/**
	 * The analytics log is static and would otherwise keep entries from earlier tests, which would
	 * break exact counts such as count("page /home").
	 */
	@Before
	public void reset() {
		ServerStandIn.start();
		ServerStandIn.reset();
		GoogleAnalyticsTracker.tracked.clear();
		// This is registered before start so that the menu music player, created during the load,
		// is captured too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Starts the program and waits out the splash and the load. */
	void start() {
		host = new GameHost();
		host.waitMs(2000);
	}

	/** What an earlier session of the program left saved. */
	static void saved(String key, Object value) {
		// Uses the same preferences file the program reads, so the values must be written before
		// start to look like an earlier session.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("SpaceOutLite", Context.MODE_PRIVATE).edit();
		// Only Integer, Long and Boolean are handled; any other type reaches the Boolean cast and
		// throws ClassCastException.
		if (value instanceof Integer) e.putInt(key, (Integer) value);
		else if (value instanceof Long) e.putLong(key, (Long) value);
		else e.putBoolean(key, (Boolean) value);
		e.commit();
	}

	void tap(float[] at) {
		host.tap(at[0], at[1]);
		// Gives the program 300 ms of frames to react before the next step or assertion.
		host.waitMs(300);
	}

	SharedPreferences prefs() {
		return host.prefs();
	}

	boolean tracked(String entry) {
		return GoogleAnalyticsTracker.tracked.contains(entry);
	}

	long count(String prefix) {
		// Prefix match: "event Level/Complete/" counts completions of any level, while "event
		// Level/Complete/intro1/" counts only level 1.
		return GoogleAnalyticsTracker.tracked.stream().filter(e -> e.startsWith(prefix)).count();
	}

	/** Holds the device level: gravity straight down the screen. */
	void level() {
		host.tilt(0, 9.81f, 0);
		host.waitMs(1000);
	}

	/** Play on the current page, then a tap while the device is level starts the level. */
	void play() {
		tap(PLAY);
		level();
		tap(FIELD);
	}

	/** Tilts round eight directions until the level ends, or for ms at most. */
	void tiltAround(long ms, String endsWith) {
		long before = count(endsWith);
		// Step i tilts toward angle i * 45 degrees with 3 sideways and 9.3 along z. With ms 6000,
		// steps 0 to 3 run, which is 6 s. The loop stops early once a new entry with the prefix
		// appears.
		for (int i = 0; i * 1500L < ms && count(endsWith) == before; i++) {
			double a = Math.PI * (i % 8) / 4;
			host.tilt((float) (3 * Math.cos(a)), (float) (3 * Math.sin(a)), 9.3f);
			host.waitMs(1500);
		}
		// Leaves the device level so later taps on the field are not made while it is tilted.
		level();
	}

	/** Clears level 1 by tilting, watches the results to their end and taps back to the menu. */
	void clearLevelOne() {
		long before = count("event Level/Complete/intro1/");
		play();
		tiltAround(300000, "event Level/Complete/");
		// Exactly one new completion of intro1, so the tilting cleared the level once and did not
		// replay it.
		assertEquals(before + 1, count("event Level/Complete/intro1/"));
		waitReal(1500);
		// Real time first, for the music thread, then simulated time through the results, before
		// the tap that returns to the menu.
		host.waitMs(6500);
		tap(FIELD);
		host.waitMs(1000);
	}

	/** Requests the score server received for a level, waited for in real time (a thread sends them). */
	List<ServerStandIn.Request> scoreRequests(String level, int atLeast) throws InterruptedException {
		List<ServerStandIn.Request> found = new ArrayList<>();
		// Polls up to 100 times at 50 ms, about 5 s in real time. The list is rebuilt on each pass
		// from the growing requests. If the wait times out, it returns fewer than atLeast.
		for (int wait = 0; wait < 100 && found.size() < atLeast; wait++) {
			found.clear();
			for (ServerStandIn.Request r : ServerStandIn.requests) {
				if (r.path.equals("/service.php") && level.equals(r.form.get("level"))) found.add(r);
			}
			Thread.sleep(50);
			// Keeps frames running while the program's sending thread works.
			host.frame();
		}
		return found;
	}

	ShadowMediaPlayer music() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return players.get(players.size() - 1);
	}

	SoundPool soundPool() throws Exception {
		// Reads the private static instance and its soundPool by reflection. Before start,
		// instance may be null, and reading the pool field would then throw NullPointerException.
		Field instance = SoundManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field pool = SoundManager.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return (SoundPool) pool.get(instance.get(null));
	}

	/** Waits with each frame taking its time in real time too, as the program's music thread needs. */
	void waitReal(long ms) {
		host.realTime = true;
		host.waitMs(ms);
		// Reset at once so other waits stay in simulated time.
		host.realTime = false;
	}

	/** Triangle indices the frame draws: walls and the blocks still standing. */
	int trianglesDrawn() {
		int[] indices = new int[1];
		host.gl.listener = (name, args) -> {
			// Adds up the count argument of each GL_TRIANGLES glDrawElements call during one
			// frame, so a destroyed block lowers the sum.
			if (name.equals("glDrawElements") && (Integer) args[0] == GL10.GL_TRIANGLES) indices[0] += (Integer) args[1];
		};
		host.frame();
		// Removed so that later frames are not counted or intercepted.
		host.gl.listener = null;
		return indices[0];
	}

	@Test
	public void startLoadsOnceAndOpensOnTheSavedPageWithMenuMusic() throws Exception {
		start();
		// A fresh install opens three levels.
		assertEquals(3, prefs().getInt("UnlockLevel", 0));
		assertEquals(1, count("page /home"));
		assertTrue(music().isReallyPlaying());
		assertEquals(R.raw.menu_music, music().getSourceResId());
		// The program already asks the score server about intro1 during the start.
		assertFalse(scoreRequests("intro1", 1).isEmpty());

		tap(RIGHT);
		assertEquals(2, prefs().getInt("CurrentLevel", 0));
		host.destroy();
		// Cleared so that the count below covers only the second session.
		GoogleAnalyticsTracker.tracked.clear();
		start();
		assertEquals(1, count("page /home"));
		// Play opens intro2, which shows that the saved page came back after the restart.
		play();
		assertTrue(tracked("page /level/intro2"));
	}

	@Test
	public void pagesMoveBetweenUnlockedLevelsOnly() {
		start();
		tap(RIGHT);
		assertEquals(2, prefs().getInt("CurrentLevel", 0));
		tap(RIGHT);
		assertEquals(3, prefs().getInt("CurrentLevel", 0));
		// Level 4 is locked: the arrow does nothing.
		tap(RIGHT);
		assertEquals(3, prefs().getInt("CurrentLevel", 0));
		tap(LEFT);
		assertEquals(2, prefs().getInt("CurrentLevel", 0));
		// Dragging to the right brings the page before.
		host.down(300, 240);
		// A 400 px drag to the right in 50 px steps, with a frame after each move.
		for (int x = 300; x <= 700; x += 50) {
			host.move(x, 240);
			host.frame();
		}
		host.up(700, 240);
		host.waitMs(500);
		assertEquals(1, prefs().getInt("CurrentLevel", 0));
	}

	@Test
	public void theStatsPageFollowsTheLastLevelOnlyWhenEveryLevelHasAScore() throws Exception {
		saved("LevelsOpen", true);
		saved("CopiedScores", true);
		saved("UnlockLevel", 10);
		saved("CurrentLevel", 10);
		// Levels 1 to 9 get 1000 to 9000, which totals 45000, while torque5 has no score.
		for (int i = 0; i < 9; i++) saved("LevelScore1:" + KEYS[i], 1000L * (i + 1));
		start();
		tap(RIGHT);
		// Without a score for torque5, the arrow stays on level 10 and there is no page 11.
		assertEquals(10, prefs().getInt("CurrentLevel", 0));
		host.destroy();

		saved("LevelScore1:torque5", 500L);
		start();
		// 45000 plus the 500 for torque5 makes 45500. Once every level has a score, page 11 (the
		// stats page) can be reached.
		assertEquals(45500L, prefs().getLong("LevelScore1:ALL", 0));
		tap(RIGHT);
		assertEquals(11, prefs().getInt("CurrentLevel", 0));
		// The total went to the score server for its world rank.
		List<ServerStandIn.Request> all = scoreRequests("ALL", 2);
		// The newest "ALL" request carries the total.
		assertEquals("45500", all.get(all.size() - 1).form.get("score"));
	}

	@Test
	public void everyLevelOfTheCatalogStartsAndPlays() {
		saved("LevelsOpen", true);
		saved("UnlockLevel", 10);
		start();
		for (int level = 0; level < 10; level++) {
			if (level > 0) tap(RIGHT);
			play();
			assertTrue(KEYS[level], tracked("page /level/" + KEYS[level]));
			int before = trianglesDrawn();
			// Level 1 gets 20 s and the others 6 s. Level 1 must end with fewer triangles drawn,
			// so at least one block broke.
			tiltAround(level == 0 ? 20000 : 6000, "event Level/");
			if (level == 0) assertTrue(trianglesDrawn() < before);
			host.back();
			// Back pauses the level, and Quit on the pause page returns to the menu for the next
			// level.
			host.waitMs(300);
			tap(QUIT);
		}
	}

	@Test
	public void holdingAndReleasingThePowerupIconFiresTheOfferedPowerup() throws Exception {
		start();
		play();
		host.waitMs(11000);
		SoundPool pool = soundPool();
		shadowOf(pool).clearPlayed();
		host.down(CORNER[0], CORNER[1]);
		// While the icon is held, none of the four powerup sounds play.
		host.waitMs(400);
		int[] fired = {R.raw.powerup_collect_sound, R.raw.countdown_5, R.raw.magnet_sound, R.raw.bonus_level_sound};
		for (int sound : fired) assertFalse(shadowOf(pool).wasResourcePlayed(sound));
		host.up(CORNER[0], CORNER[1]);
		host.frame();
		int played = 0;
		for (int sound : fired) played += shadowOf(pool).wasResourcePlayed(sound) ? 1 : 0;
		// Releasing it plays exactly one of them, the one for the powerup offered.
		assertEquals(1, played);
	}

	@Test
	public void levelOneClearedByTiltShowsResultsSavesAndUnlocks() {
		start();
		clearLevelOne();
		assertTrue(prefs().getLong("LevelScore1:intro1", 0) > 0);
		assertTrue(prefs().getFloat("LevelRating1:intro1", 0) > 0);
		// Clearing level 1 raises the unlocked count from 3 to 4.
		assertEquals(4, prefs().getInt("UnlockLevel", 0));
		// The results had their own track; the tap brought back the menu and its music.
		assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.complete_music));
		waitReal(2000);
		assertEquals(R.raw.menu_music, music().getSourceResId());
		play();
		assertTrue(tracked("page /level/intro1"));
	}

	@Test
	public void losingEveryBallEndsTheGameAndTheLevelRestarts() {
		start();
		tap(RIGHT);
		tap(RIGHT);
		play();
		host.tilt(3, 0, 9.3f);
		// Held tilted sideways for 60 s. Two or more failures and attempts show that the level
		// restarted after each lost game.
		host.waitMs(60000);
		assertTrue(count("event Level/Failed/simple1/") >= 2);
		assertTrue(prefs().getInt("LevelAttempts:simple1", 0) >= 2);
	}

	@Test
	public void backPausesATapResumesAndQuitReturnsToTheMenu() {
		start();
		play();
		waitReal(2000);
		ShadowMediaPlayer game = music();
		assertEquals(R.raw.game_music, game.getSourceResId());
		assertTrue(game.isReallyPlaying());
		host.back();
		host.frame();
		// The same player object stops on pause and plays again after the tap.
		assertFalse(game.isReallyPlaying());
		tap(FIELD);
		assertTrue(game.isReallyPlaying());
		host.back();
		host.frame();
		tap(QUIT);
		assertTrue(tracked("event Level/Quit/intro1/1"));
		waitReal(2000);
		assertEquals(R.raw.menu_music, music().getSourceResId());
		// On the menu Back is left to the system.
		host.back();
		assertTrue(host.isDestroyed());
	}

	@Test
	public void settingsToggleTheirFlagAndTheirEffect() throws Exception {
		start();
		tap(SOUND);
		assertFalse(prefs().getBoolean("Sound", true));
		tap(MUSIC);
		assertFalse(prefs().getBoolean("Music", true));
		// Turning music off stops the menu track straight away.
		assertFalse(music().isReallyPlaying());
		tap(VIBRATE);
		assertFalse(prefs().getBoolean("Vibrate", true));
		SoundPool pool = soundPool();
		shadowOf(pool).clearPlayed();
		tap(RIGHT);
		// With sound off, the page arrow makes no click.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
		tap(SOUND);
		tap(MUSIC);
		tap(VIBRATE);
		assertTrue(prefs().getBoolean("Sound", false));
		assertTrue(prefs().getBoolean("Music", false));
		assertTrue(prefs().getBoolean("Vibrate", false));
		tap(LEFT);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
		Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Turning vibration back on lets the taps vibrate the device.
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
	}

	@Test
	public void theModeButtonSwitchesNormalAndExpertOnceTheLevelHasAScore() {
		start();
		tap(MODE);
		// Before level 1 has a score, the mode button leaves mode 1.
		assertEquals(1, prefs().getInt("CurrentGameMode", 1));
		clearLevelOne();
		tap(MODE);
		assertEquals(2, prefs().getInt("CurrentGameMode", 0));
		clearLevelOne();
		assertTrue(prefs().getLong("LevelScore2:intro1", 0) > 0);
		// A clear in mode 2 saves under the mode 2 keys, including the total.
		assertTrue(prefs().getLong("LevelScore2:ALL", 0) > 0);
		tap(MODE);
		assertEquals(1, prefs().getInt("CurrentGameMode", 0));
	}

	@Test
	public void scoresReachTheServerAndItsRankComesBack() throws Exception {
		start();
		clearLevelOne();
		long score = prefs().getLong("LevelScore1:intro1", 0);
		// With only intro1 scored, the total equals that level's score.
		assertEquals(score, prefs().getLong("LevelScore1:ALL", 0));
		// Request 0 is the one sent during the start, and request 1 carries the new score.
		assertEquals(String.valueOf(score), scoreRequests("intro1", 2).get(1).form.get("score"));
		assertFalse(scoreRequests("ALL", 2).isEmpty());
		assertEquals(1, prefs().getInt("LevelRank1:intro1", 0));
		assertEquals(score, prefs().getLong("LevelHighScore1:intro1", 0));
		// The server refuses the copy: the game runs unverified and caps its stars at one.
		assertTrue(tracked("var 1 App Type=Lite Pirate (1)"));
		assertEquals(1, count("event Level/Complete/intro1/1"));
	}

	@Test
	public void upgradeShowsWithFourLevelsAndOpensTheMarket() {
		start();
		tap(CORNER);
		// Before level 1 is cleared, the corner button starts no activity.
		assertTrue(host.started.isEmpty());
		clearLevelOne();
		tap(CORNER);
		assertTrue(tracked("page /upgrade"));
		Intent market = host.started.get(host.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
	}

	@Test
	public void playChangesTheMusicAndTapsSoundAClickOrABuzz() throws Exception {
		start();
		SoundPool pool = soundPool();
		shadowOf(pool).clearPlayed();
		tap(PLAY);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
		host.tilt(3, 0, 9.3f);
		host.waitMs(500);
		tap(FIELD);
		// A tap while tilted buzzes and does not start the level; the tap after leveling does.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.buzz));
		level();
		tap(FIELD);
		waitReal(2000);
		assertEquals(R.raw.game_music, music().getSourceResId());
		assertTrue(music().isReallyPlaying());
	}

	@Test
	public void pausingReleasesTheWakeLockAndDestroyEndsTheProcess() {
		start();
		play();
		host.waitMs(500);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(music().isReallyPlaying());
		host.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The wake lock follows pause and resume, and destroy reports 0.
		assertEquals(Integer.valueOf(0), host.destroy());
	}

	@Test
	public void anErrorInAFrameIsLoggedPostedAndRethrown() throws Exception {
		start();
		host.gl.listener = (name, args) -> {
			// Fails the first glClear of the next frame.
			if (name.equals("glClear")) throw new IllegalStateException("lost context");
		};
		try {
			host.frame();
			throw new AssertionError("the frame did not fail");
		} catch (RuntimeException e) {
			// The frame rethrows the failure wrapped in a RuntimeException whose cause is the
			// original error.
			assertEquals("lost context", e.getCause().getMessage());
		} finally {
			host.gl.listener = null;
		}
		assertTrue(ShadowLog.getLogsForTag("Z3DLib").stream().anyMatch(l -> l.msg.contains("lost context")));
		// The error is logged under the Z3DLib tag and is also posted to the server's log
		// endpoint.
		assertTrue(ServerStandIn.requests.stream().anyMatch(
				r -> r.path.equals("/logpost.php") && r.form.get("log").contains("lost context")));
	}
}
