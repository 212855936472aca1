// Stand-in for the device around the program: the host's part of running the SpaceOutLite activity
// under Robolectric. It starts the server stand-ins, gives the sandbox an accelerometer and audio
// durations, builds the activity through its lifecycle, makes the GL thread's calls with StandInGL,
// steps the frame clock, and delivers touch, Back, tilt and shake. The start (Start) and the tests
// of each job start the program through this class.
package com.mironia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mironia.Z3DLib.GameSurfaceView;
import com.mironia.Z3DLib.HostAccess;
import com.mironia.Z3DLib.SceneRenderer;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public final class GameHost {
	public static final String GAME = "com.mironia.SpaceOutLite.SpaceOutLite";
	public static final int WIDTH = 800, HEIGHT = 480;
	/** Sandbox time per frame, ms. */
	public static final int FRAME_MS = 20;
	/** Duration the stand-in audio reports for every music track, ms. */
	public static final int MUSIC_MS = 60_000;

	public final ActivityController<? extends Activity> controller;
	public final Activity activity;
	public final GameSurfaceView view;
	public final SceneRenderer renderer;
	public final StandInGL gl = new StandInGL();
	/** Every activity the program started, in order. */
	public final List<Intent> started = new ArrayList<>();
	/** When set (the start sets it), each frame also takes FRAME_MS of real time, as on a device, so
	 * the program's own threads (score and log posts) keep pace with the script. */
	public boolean realTime;

	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/** Current accelerometer reading, m/s²: the device lying flat. */
	private final float[] tilt = {0, 0, SensorManager.GRAVITY_EARTH};
	private long lastSensorNanos;
	private long downTime;
	private boolean resumed, destroyed;

	/** Starts SpaceOutLite. */
	public GameHost() { this(game()); }

	/** Starts the given AppActivity (SpaceOutLite for the program). */
	public GameHost(Class<? extends Activity> type) {
		ServerStandIn.start();
		ShadowLog.stream = System.out;
		sensors().addSensor(accelerometer);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MUSIC_MS, 0));
		// The sandbox clock starts near zero; a device's clock reads the date.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		controller = Robolectric.buildActivity(type).setup();
		resumed = true;
		activity = controller.get();
		view = (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		view.requestFocus();
		renderer = HostAccess.renderer(view);
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, WIDTH, HEIGHT);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> game() {
		try {
			return (Class<? extends Activity>) Class.forName(GAME);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(GAME + " is not compiled", e);
		}
	}

	/** One frame: the clock moves FRAME_MS, posted work runs, the tilt is sent, the frame is drawn. */
	public void frame() {
		if (destroyed) throw new IllegalStateException("the activity is destroyed");
		if (realTime) LockSupport.parkNanos(FRAME_MS * 1_000_000L); // wall clock, not the sandbox's
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		sendAccel(tilt[0], tilt[1], tilt[2]);
		renderer.onDrawFrame(gl.gl);
		reportStarted();
	}

	/** Frames until ms of sandbox time have passed. */
	public void waitMs(long ms) {
		for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) frame();
	}

	/** Touch events in screen pixels, origin top left; they reach the game on the next frame. */
	public void down(float x, float y) {
		downTime = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y);
	}

	public void move(float x, float y) { touch(MotionEvent.ACTION_MOVE, x, y); }

	public void up(float x, float y) { touch(MotionEvent.ACTION_UP, x, y); }

	public void tap(float x, float y) {
		down(x, y);
		frame();
		up(x, y);
		frame();
	}

	private void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Sets the accelerometer reading (m/s²; flat is 0 0 9.81); it is sent now and every frame. */
	public void tilt(float x, float y, float z) {
		tilt[0] = x; tilt[1] = y; tilt[2] = z;
		sendAccel(x, y, z);
	}

	/**
	 * A jolt along x and back, 1 ms apart, then a frame: SensorFusion turns the reversal into its
	 * shake event (30), if at least 1 s has passed since the first reading or the last shake.
	 */
	public void shake() {
		sendAccel(tilt[0] + 30, tilt[1], tilt[2]);
		sendAccel(tilt[0] - 30, tilt[1], tilt[2]);
		frame();
	}

	private void sendAccel(float x, float y, float z) {
		lastSensorNanos = Math.max(SystemClock.elapsedRealtimeNanos(), lastSensorNanos + 1_000_000L);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(lastSensorNanos)
				.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
	}

	private static ShadowSensorManager sensors() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Back pressed and released, through the activity to the focused game view. When the game
	 * passes it on, the activity finishes, and the host then destroys it as the system would.
	 */
	public void back() {
		long now = SystemClock.uptimeMillis();
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		if (activity.isFinishing()) {
			System.out.println("[host] Back finished the activity");
			destroy();
		}
	}

	public void pause() { controller.pause(); resumed = false; }

	public void resume() { controller.resume(); resumed = true; }

	/** The activity's preferences (AppActivity's getPreferences(MODE_PRIVATE)). */
	public SharedPreferences prefs() { return activity.getPreferences(Context.MODE_PRIVATE); }

	public void printPrefs() {
		new TreeMap<>(prefs().getAll()).forEach((k, v) -> System.out.println("[prefs] " + k + " = " + v));
	}

	/**
	 * Pauses (if resumed), stops and destroys the activity. The program ends its process there
	 * (System.exit); the host stops that exit and returns its status (null if there was none).
	 */
	@SuppressWarnings("removal")
	public Integer destroy() {
		if (destroyed) return null;
		destroyed = true;
		ExitTrap trap = new ExitTrap();
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(trap);
		try {
			if (resumed) controller.pause();
			resumed = false;
			controller.stop().destroy();
		} catch (RuntimeException e) {
			if (trap.status == null) throw e;
		} finally {
			System.setSecurityManager(previous);
		}
		if (trap.status != null) System.out.println("[host] the program ended its process: System.exit(" + trap.status + ")");
		return trap.status;
	}

	@SuppressWarnings("removal")
	private static final class ExitTrap extends SecurityManager {
		volatile Integer status;

		@Override public void checkPermission(Permission perm) { }

		@Override public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("System.exit(" + status + ") stopped by the host");
		}
	}

	private void reportStarted() {
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			started.add(i);
			System.out.println("[host] started activity: " + i.getAction() + " " + i.getData());
		}
	}

	public boolean isDestroyed() { return destroyed; }

	/**
	 * One script step (see README): wait, down, move, up, tap, tilt, shake, back, pause, resume,
	 * prefs, destroy. Once the activity is destroyed, steps other than prefs are skipped.
	 */
	public void run(String line) {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("#")) return;
		if (destroyed && !s.equals("prefs")) {
			System.out.println("[script] " + s + " (skipped: the activity is destroyed)");
			return;
		}
		System.out.println("[script] " + s);
		String[] words = s.split("\\s+");
		switch (words[0]) {
			case "wait": waitMs(Long.parseLong(words[1])); break;
			case "down": down(floatArg(words, 1), floatArg(words, 2)); break;
			case "move": move(floatArg(words, 1), floatArg(words, 2)); break;
			case "up": up(floatArg(words, 1), floatArg(words, 2)); break;
			case "tap": tap(floatArg(words, 1), floatArg(words, 2)); break;
			case "tilt": tilt(floatArg(words, 1), floatArg(words, 2), floatArg(words, 3)); break;
			case "shake": shake(); break;
			case "back": back(); break;
			case "pause": pause(); break;
			case "resume": resume(); break;
			case "prefs": printPrefs(); break;
			case "destroy": destroy(); break;
			default: throw new IllegalArgumentException("unknown step: " + s);
		}
		reportStarted();
	}

	private static float floatArg(String[] words, int i) { return Float.parseFloat(words[i]); }
}
