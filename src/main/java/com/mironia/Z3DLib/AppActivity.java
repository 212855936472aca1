/*
 * Base activity that hosts a fullscreen GL surface view and keeps settings in its private
 * SharedPreferences. onCreate builds the view from the mode, flags, depth and frame fields, picks
 * the touch view on API 5 and up, applies the orientation and attaches a GL11Renderer. onPause and
 * onResume then pause and resume that renderer and view and release or take the screen wake lock.
 * The typed get and set methods are synchronized on the activity, and each setter commits its one
 * value before returning.
 */
package com.mironia.Z3DLib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.mironia.Z3DLib.render.GL11Renderer;
import com.mironia.Z3DLib.scene.SceneNode;

public abstract class AppActivity extends Activity implements GameEventListener {
	private SharedPreferences prefs;

	private GameSurfaceView surfaceView;

	PowerManager.WakeLock wakeLock;

	private Handler handler;

	private int sdkVersion;

	static {
		// Loaded once when the class initializes, before any activity instance exists.
		System.loadLibrary("z3dnative");
	}

	/**
	 * These settings are read by onCreate. An orientation of 1 locks landscape, 2 locks portrait,
	 * and 0 rebuilds the view on each configuration change instead. A frameScale of 0 picks the
	 * view constructors that take no frame arguments.
	 */
	private int mode = 1;
	private int flags = 0;
	private boolean useDepth = true;
	private int orientation = 1;
	private float frameScale = 1.0f;
	private float frameInterval = 5000.0f;

	public final synchronized float getFloat(String key) {
		return prefs.getFloat(key, 0);
	}

	/**
	 * commit writes to storage before it returns and reports success; that result is ignored here
	 * and in the other setters.
	 */
	public final synchronized void setFloat(String key, float value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public final synchronized void setInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public final synchronized void setLong(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public final synchronized void setString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	boolean keepAwake = true;

	public final void setBackKeyAllowed(boolean value) {
		surfaceView.setBackKeyAllowed(value);
	}

	public final synchronized void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public final synchronized int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public final synchronized long getLong(String key, long defaultValue) {
		// A key stored with setInt throws ClassCastException under getLong, so the value is read
		// back as an int, with the default narrowed to int.
		try {
			return prefs.getLong(key, defaultValue);
		} catch (ClassCastException ex) {
			return prefs.getInt(key, (int) defaultValue);
		}
	}

	public final synchronized String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Only a change in the value is acted on. The task is posted to the handler made in onCreate,
	 * so this must not be called before onCreate.
	 */
	public final synchronized void setKeepAwake(boolean value) {
		if (value != keepAwake) {
			keepAwake = value;
			handler.post(new SemaphoreToggleTask(this));
		}
	}

	public final synchronized boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// The existing renderer is wrapped in a new view, so its state survives the view swap.
		if (orientation == 0) {
			SceneRenderer renderer = surfaceView.getRenderer();
			if (sdkVersion >= 5) {
				surfaceView = new TouchSurfaceView(this, renderer);
			} else {
				surfaceView = new GameSurfaceView(this, renderer);
			}

			this.setContentView(surfaceView);
			System.gc();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.prefs = this.getPreferences(Context.MODE_PRIVATE);
		this.handler = new Handler();
		PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.wakeLock = manager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Z3DLib");

		sdkVersion = android.os.Build.VERSION.SDK_INT;
		Logger.info("Hardware: " + android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL + " (" + android.os.Build.DISPLAY + ")");
		Logger.info("API Level: " + sdkVersion);

		setVolumeControlStream(3);

		if (sdkVersion >= 5) {
			if (frameScale != 0f) {
				this.surfaceView = new TouchSurfaceView(this, mode, flags,
						useDepth, this, frameScale, frameInterval);
			} else {
				this.surfaceView = new TouchSurfaceView(this, mode, flags,
						useDepth, this);
			}
		} else {
			if (frameScale != 0f) {
				this.surfaceView = new GameSurfaceView(this, mode, flags,
						useDepth, this, frameScale, frameInterval);
			} else {
				this.surfaceView = new GameSurfaceView(this, mode, flags,
						useDepth, this);
			}
		}

		if (orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		boolean supportsGles2;
		if (sdkVersion >= 8) {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			supportsGles2 = info.reqGlEsVersion >= 131072;
		} else {
			supportsGles2 = false;
		}

		GL11Renderer backend;
		if (supportsGles2) {
			backend = new GL11Renderer(this);
			(surfaceView.getRenderer()).setGLRenderer(backend);
		} else {
			backend = new GL11Renderer(this);
			(surfaceView.getRenderer()).setGLRenderer(backend);
		}

		setContentView(surfaceView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		onCleared();
		surfaceView.destroy();
		surfaceView = null;
		// frameClock is static, so it would otherwise stay set after this activity is gone.
		SceneNode.frameClock = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Releasing a wake lock that is not held throws a RuntimeException, which is ignored
			// here. The lock is only touched while keepAwake is set.
			if (keepAwake) {
				wakeLock.release();
			}
		} catch (RuntimeException e) {
		}
		surfaceView.getRenderer().pause();
		surfaceView.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
		try {
			if (keepAwake) {
				wakeLock.acquire();
			}
		} catch (RuntimeException e) {
		}
		surfaceView.onResume();
		surfaceView.getRenderer().resume();
	}

	/**
	 * This does not call super, so the view hierarchy's state is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
}
