/*
 * Contract that game code uses to reach the renderer: key-value settings read with defaults and
 * written through, the world root and overlay nodes, the camera look-at and a frustum test, polled
 * input events, frame counters and timing, and device vibration and keep-awake.
 */
package com.mironia.Z3DLib;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

public interface RenderContext {
  
  /**
   * The only settings getter here that takes no default value.
   */
  public float getFloat(String key);
  public SceneNode getWorld();
  
  public void vibrate(int duration);
  public void setOverlay(SceneNode node);
  public void addOverlay(SceneNode node, int zorder, float xOffset, float yOffset);

  public void setLookAt(Vec3 eye, Vec3 target, Vec3 up);

  public void putFloat(String key, float val);
  public void putInt(String key, int val);
  public void putLong(String key, long val);
  public void setString(String key, String val);
  public void putBoolean(String key, boolean val);
  public void setTiltEnabled(boolean enabled);

  /**
   * The distance is a radius around pos; SceneRenderer reports true for every point until the
   * camera has been set once.
   */
  public boolean isInFrustum(Vec3 pos, float distance);

  public int getInt(String key, int defaultValue);

  public long getLong(String key, long defaultValue);

  public String getString(String key, String defaultValue);
  
  public void clearDrawables();
  public void setKeepAwake(boolean keepAwake);
  public boolean getBoolean(String key, boolean defaultValue);

  public float getHeight();
  public float getWidth();
  
  public PooledRenderState nextEvent();
  public boolean hasEvents();
  
  public int getFrameCount();
  public int getGeneration();
  public long getTime();
  public int getFrameDelta();
  
  public void start();
  
  public GlRenderer getRenderer();
}
