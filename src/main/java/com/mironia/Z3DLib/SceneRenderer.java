/*
 * Drives the OpenGL ES frame loop for a scene graph: it picks the EGL config, tracks surface size,
 * and each frame rebuilds the projection matrices, then draws an optional overlay, the root scene
 * and anchored widget nodes through the shared GlRenderer. Game code reaches it through
 * RenderContext, whose settings calls go straight to the activity. Camera state from setLookAt
 * feeds the view matrix, the frustum test and input unprojection in nextEvent. Sensor registration
 * follows start, pause and resume, tracked by a flag that pause keeps set so resume can
 * re-register. setGLRenderer must be called before the GL callbacks or nextEvent run, since they
 * use glRenderer without a null check.
 */
package com.mironia.Z3DLib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

/**
 * Main rendering controller for 3D games. Manages projection, camera, sensors,
 * input, anchored widgets, and the frame loop. Also acts as the
 * {@link GLSurfaceView.EGLConfigChooser}.
 */
public final class SceneRenderer implements GLSurfaceView.EGLConfigChooser,
		GLSurfaceView.Renderer, RenderContext {

  /** Game callback invoked from the draw loop. */
  private GameEventListener listener;
  private AppActivity activity;
  private SceneNode rootNode;
  private SceneNode overlayNode;
  private GlRenderer glRenderer;
  /**
   * Holds only AnchorLayout objects, added by addOverlay and cast back in nextEvent, onDrawFrame
   * and onSurfaceChanged; insertion order is also their draw and hit-test order.
   */
  private ArrayList drawables;

  /**
   * Visible area of the pick projection as minimum x, minimum y, maximum x, maximum y; written in
   * onSurfaceChanged from projectionMode, matching the ortho bounds setProjection gives that mode.
   */
  float[] orthoBounds = new float[4];

  private int frameCount = 0;
  /**
   * Value of frameCount when the GL surface was last created, returned by getGeneration.
   */
  private int startFrame;
  private boolean started = false;
  private long lastFrameTime = 0;
  private int deltaTime = 0;

  private float clearRed = 0;
  private float clearGreen = 0;
  private float clearBlue = 0;
  private float clearAlpha = 1;

  private float nearPlane = 0.1f;
  private float farPlane = 1000f;
  private float fieldOfView = 45f;
  /**
   * Mode for projectionMatrix and the frustum planes: 0 aspect-corrected unit ortho, 1
   * perspective, 2 pixel ortho, as switched on in setProjection and setLookAt.
   */
  private int screenMode;
  /**
   * Mode for pickMatrix, the projection used for anchored widgets and their hit tests; takes the
   * same values as screenMode.
   */
  private int projectionMode;
  private boolean lighting = false;

  private float viewWidth;
  private float viewHeight;

  /**
   * Camera rotation only; each frame viewMatrixOut combines it with cameraPosition, and that
   * result is the world-scene root matrix and the unprojection matrix for world positions.
   */
  private Matrix4 viewMatrix = new Matrix4();
  private Vec3 cameraPosition = new Vec3();
  private Matrix4 projectionMatrix = new Matrix4();
  private Matrix4 viewMatrixOut = new Matrix4();

  /**
   * Projection and model matrices for the widget layer; pickMatrixOut is reset each frame to a
   * fixed translation of -50 on z, so widgets ignore the camera.
   */
  private Matrix4 pickMatrix = new Matrix4();
  private Matrix4 pickMatrixOut = new Matrix4();

  /**
   * Six clip planes stored as point and normal pairs, built by setLookAt; while frustumDirty is
   * true, isInFrustum treats everything as visible.
   */
  private Vec3[] frustumPlanes = new Vec3[6];
  private Vec3[] frustumNormals = new Vec3[6];
  private boolean frustumDirty = true;

  private int[] viewport = new int[4];

  private Vibrator vibrator;

  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;

  /**
   * Set by start to whether sensor registration succeeded.
   */
  boolean running = false;

  /**
   * Read only by resume; start always registers without the magnetometer.
   */
  boolean useMagnetometer = false;

  /**
   * True after a successful registration, and left true by pause so resume knows to register
   * again.
   */
  private boolean sensorsRegistered = false;

  private SensorFusion sensorListener = new SensorFusion(this);



  /**
   * Uses the default near plane 0.1 and far plane 1000; the field of view stays 45 degrees with
   * either constructor.
   */
  public SceneRenderer(AppActivity activity, int sceneMode, int ui, boolean lighting, GameEventListener listener) {
    this.activity = activity;
    this.screenMode = sceneMode;
    this.projectionMode = ui;
    this.lighting = lighting;
    this.listener = listener;
    init();
  }

  /** Constructs with explicit near/far clip planes. */
  public SceneRenderer(AppActivity activity, int sceneMode, int ui, boolean lighting, GameEventListener listener, float nearPlane, float farPlane) {
    this.activity = activity;
    this.screenMode = sceneMode;
    this.projectionMode = ui;
    this.lighting = lighting;
    this.listener = listener;
    this.nearPlane = nearPlane;
    this.farPlane = farPlane;
    init();
  }

  // === Projection ===

  /** Fills projMatrix for the given mode, accounting for aspect ratio. */
  private void setProjection(int mode, Matrix4 projMatrix) {
    // Computed before the switch for every mode, though case 2 does not use it.
    float aspect = (float) viewWidth / (float) viewHeight;

    switch(mode) {
      // Pixel space: one unit per pixel, origin at the bottom-left corner.
      case 2:
        projMatrix.setOrtho(0, viewWidth, 0, viewHeight, nearPlane, farPlane);
        break;
      // The shorter side spans -1 to 1 and the longer side is stretched by the aspect ratio;
      // 800x480 gives aspect 1.667 and x from -1.667 to 1.667, while 480x800 gives aspect 0.6 and
      // y from -1.667 to 1.667.
      case 0:
        if(viewWidth > viewHeight) {
          projMatrix.setOrtho(-1 * aspect, 1 * aspect, -1, 1, nearPlane, farPlane);
        } else {
          projMatrix.setOrtho(-1, 1, -1 / aspect, 1 / aspect, nearPlane, farPlane);
        }
        break;
      case 1:
        // Half-width of the near plane from half the field of view in radians; with 45 degrees and
        // near 0.1, tan(22.5) is about 0.414 so t is about 0.0414, and the vertical extent is t
        // divided by the aspect, making fieldOfView the horizontal angle.
        float t = nearPlane * (float) Math.tan(fieldOfView * 0.5f * 0.017453292f);
        projMatrix.setFrustum(-t, t, -t / aspect, t / aspect, nearPlane, farPlane);
        break;
    }
  }

  // === Sensors ===

  /** Looks up the vibrator and sensor manager and logs the available sensors. */
  private void initSensors(Context context) {
    Logger.info("Getting sensors...");

    // May be null on devices without one, which vibrate checks before every call.
    vibrator = (Vibrator)context.getSystemService("vibrator");

    if(vibrator != null)
      Logger.info("  Got vibrator");
    else
      Logger.info("  No vibrator available");

    sensorManager = (SensorManager)context.getSystemService("sensor");
    // Only logs what is available; registration happens later in registerSensors.
    List sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for(int i = 0; i < sensors.size(); i++) {
      Sensor sensor = (Sensor)sensors.get(i);
      Logger.info("  Got sensor: " + sensor.getName() + " (" + sensor.getVendor() + " v" + sensor.getVersion() + ")");
    }
  }

  /** Registers accelerometer and optionally magnetometer. */
  private boolean registerSensors(boolean useMagnetometer) {
    boolean result = false;
    // The accelerometer must register first; if it fails, nothing else is tried and
    // sensorsRegistered keeps its previous value.
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    boolean as = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    Logger.info("Requested accelerometer, got: " + accelerometer + " register response: " + as);

    if(as) {
      if(useMagnetometer) {
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        boolean ms = sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        Logger.info("Requested magnetometer, got: " + magnetometer + " register response: " + ms);

        // A failed magnetometer undoes the accelerometer registration too and clears the flag, so
        // sensors end up either fully registered or not at all.
        if(!ms) {
          unregisterSensors(false);
          return false;
        }
      }
      sensorsRegistered = true;
      result = true;
    }

    return result;
  }

  /** Unregisters all sensor listeners. */
  private void unregisterSensors(boolean value) {
    // Failures while unregistering are ignored so pause does not throw here.
    try {
      sensorManager.unregisterListener(sensorListener);
    } catch(Exception e) {
    }

    // The flag takes the caller's value rather than false: pause passes true to mark that resume
    // should register again.
    sensorsRegistered = value;
  }

  private void init() {
    // A static hook shared by all SceneNode instances; constructing another SceneRenderer repoints
    // it to the newest one.
    com.mironia.Z3DLib.scene.SceneNode.frameClock = this;

    rootNode = new SceneNode();
    drawables = new ArrayList();

    viewMatrix.setIdentity();
    // The default camera sits 50 units along z, the same distance the widget layer's fixed -50
    // translation uses.
    cameraPosition.set(0, 0, 50);
    pickMatrixOut.setIdentity();

    for(int i = 0; i < 6; i++) {
      frustumPlanes[i] = new Vec3();
      frustumNormals[i] = new Vec3();
    }

    // Needs the activity field already set, which both constructors do before calling init.
    initSensors(activity);
  }

  // === RenderContext ===

  /** Returns a named float value from the activity. */
  public final float getFloat(String name) {
    return activity.getFloat(name);
  }

  /** Returns the scene's root node for adding/removing top-level children. */
  public final SceneNode getWorld() {
    return rootNode;
  }

  /** Vibrates the device for the given duration in milliseconds. */
  public final void vibrate(int ms) {
    if(vibrator != null) {
      vibrator.vibrate(ms);
    }
  }

  /** Sets the overlay node; null disables it. */
  public final void setOverlay(SceneNode node) {
    overlayNode = node;
  }

  /** Adds a node anchored at the given anchor point with the given offset. */
  public final void addOverlay(SceneNode node, int anchorPoint, float x, float y) {
    // Places the node once immediately; onSurfaceChanged places every anchor again when the
    // surface size changes.
    AnchorLayout anchor = new AnchorLayout(this, node, anchorPoint, x, y);
    anchor.placeTarget();
    drawables.add(anchor);
  }

  /** Sets the GL renderer used for drawing. */
  public final void setGLRenderer(GlRenderer renderer) {
    glRenderer = renderer;
  }

  /** Sets the camera look-at orientation and position and rebuilds the frustum planes. */
  public final void setLookAt(Vec3 eye, Vec3 target, Vec3 up) {

    // Pooled temporaries; each obtain is paired with a release before the method returns so the
    // pool is not drained.
    final Vec3 v = Vec3.obtain();
    final Vec3 u = Vec3.obtain();
    final Vec3 s = Vec3.obtain();
    // v points from target to eye, the camera's backward axis; s = up x v gives the right axis and
    // u = v x s a true up axis, forming an orthonormal basis as long as up is not parallel to v.
    v.setDifference(eye, target);
    v.normalize();

    s.setCross(up, v);
    s.normalize();

    u.setCross(v, s);

    viewMatrix.setBasis(s, u, v);

    cameraPosition.copyFrom(eye);
    
    s.release();
    u.release();
    v.release();

    // Uses the surface size from onSurfaceChanged, so the planes reflect the size at the time of
    // this call and are not rebuilt when the surface later changes.
    final float aspect = (float) viewWidth / (float) viewHeight;

    // Planes are built in the camera's own frame looking down -Z, with no view matrix applied: a
    // point on each side of the near rectangle, or on the near and far planes, plus a normal from
    // a cross product with an axis.
    if(screenMode == 1) {
      final Vec3 center = Vec3.obtain();
      final Vec3 camDir = Vec3.obtain();
      final Vec3 forward = Vec3.obtain();
      final Vec3 delta = Vec3.obtain();
      center.setScaled(Vec3.UNIT_Z, -nearPlane);
      forward.setScaled(Vec3.UNIT_Z, -farPlane);
      // Same half-width formula as setProjection mode 1, so the planes match the rendered
      // perspective.
      final float tWidth = nearPlane * (float) Math.tan(fieldOfView * 0.5f * 0.017453292f);
      final float tHeight = tWidth / aspect;
      camDir.setScaled(Vec3.UNIT_Y, tHeight);
      camDir.add(center);
      frustumPlanes[0].copyFrom(camDir);
      camDir.normalize();
      frustumNormals[0].setCross(camDir, Vec3.UNIT_X);
      delta.setScaled(Vec3.UNIT_Y, tHeight);
      camDir.setDifference(center, delta);
      frustumPlanes[1].copyFrom(camDir);
      camDir.normalize();
      frustumNormals[1].setCross(Vec3.UNIT_X, camDir);
      delta.setScaled(Vec3.UNIT_X, tWidth);
      camDir.setDifference(center, delta);
      frustumPlanes[2].copyFrom(camDir);
      camDir.normalize();
      frustumNormals[2].setCross(camDir, Vec3.UNIT_Y);
      camDir.setScaled(Vec3.UNIT_X, tWidth);
      camDir.add(center);
      frustumPlanes[3].copyFrom(camDir);
      camDir.normalize();
      frustumNormals[3].setCross(Vec3.UNIT_Y, camDir);
      frustumPlanes[4].copyFrom(center);
      frustumNormals[4].setNegated(Vec3.UNIT_Z);
      frustumPlanes[5].copyFrom(forward);
      frustumNormals[5].copyFrom(Vec3.UNIT_Z);
      camDir.release();
      delta.release();
      forward.release();
      center.release();
      frustumDirty = false;
    } else {
      // Orthographic modes: axis-aligned planes

      final Vec3 center = Vec3.obtain();
      final Vec3 forward = Vec3.obtain();
      final Vec3 delta = Vec3.obtain();
      center.setScaled(Vec3.UNIT_Z, -nearPlane);
      forward.setScaled(Vec3.UNIT_Z, -farPlane);

      // Mode 0 reuses the unit ortho bounds from setProjection; mode 2 uses half the surface in
      // pixels and shifts the box centre.
      float tWidth = 1;
      float tHeight = 1;

      if(screenMode == 0) {
        if(viewWidth > viewHeight) {
          tWidth = 1f * aspect;
          tHeight = 1;
        } else {
          tWidth = 1;
          tHeight = 1f / aspect;
        }
      } else if(screenMode == 2) {
        // Moves the box centre from the origin to the middle of the pixel area; for 800x480 the
        // centre becomes (400, 240, -near), so the side planes land at x 0 and 800 and y 0 and
        // 480.
        tWidth = viewWidth * 0.5f;
        tHeight = viewHeight * 0.5f;
        delta.setScaled(Vec3.UNIT_X, tWidth);
        center.add(delta);
        forward.add(delta);
        delta.setScaled(Vec3.UNIT_Y, tHeight);
        center.add(delta);
        forward.add(delta);
      }

      // Side planes in order top, bottom, left, right, then near and far, each with an
      // axis-aligned normal.
      delta.setScaled(Vec3.UNIT_Y, tHeight);
      delta.add(center);
      frustumPlanes[0].copyFrom(delta);
      frustumNormals[0].setNegated(Vec3.UNIT_Y);
      delta.setScaled(Vec3.UNIT_Y, -tHeight);
      delta.add(center);
      frustumPlanes[1].copyFrom(delta);
      frustumNormals[1].copyFrom(Vec3.UNIT_Y);
      delta.setScaled(Vec3.UNIT_X, -tWidth);
      delta.add(center);
      frustumPlanes[2].copyFrom(delta);
      frustumNormals[2].copyFrom(Vec3.UNIT_X);
      delta.setScaled(Vec3.UNIT_X, tWidth);
      delta.add(center);
      frustumPlanes[3].copyFrom(delta);
      frustumNormals[3].setNegated(Vec3.UNIT_X);
      frustumPlanes[4].copyFrom(center);
      frustumNormals[4].setNegated(Vec3.UNIT_Z);
      frustumPlanes[5].copyFrom(forward);
      frustumNormals[5].copyFrom(Vec3.UNIT_Z);
      delta.release();
      forward.release();
      center.release();
      frustumDirty = false;
    }
  }

  /** Passes a string value to the activity. */
  public final void setString(String name, String value) {
    activity.setString(name, value);
  }

  /** Passes a float value to the activity. */
  public final void putFloat(String name, float value) {
    activity.setFloat(name, value);
  }

  /** Passes an integer value to the activity. */
  public final void putInt(String name, int value) {
    activity.setInt(name, value);
  }

  /** Passes a long value to the activity. */
  public final void putLong(String name, long value) {
    activity.setLong(name, value);
  }

  /** Passes a boolean value to the activity. */
  public final void putBoolean(String name, boolean value) {
    activity.setBoolean(name, value);
  }

  /** Lets the activity hand Back to the game (tilt play) or to the system. */
  public final void setTiltEnabled(boolean value) {
    activity.setBackKeyAllowed(value);
  }

  /** Returns false if the point lies further than radius outside any frustum plane. */
  public final boolean isInFrustum(Vec3 point, float radius) {
    // Nothing is culled until setLookAt has built the planes at least once.
    if(frustumDirty) return true;
    for(int i = 0; i < 6; i++) {
      float dist = point.distanceToPlane(frustumPlanes[i], frustumNormals[i]);
      // A point is rejected only when it lies more than radius beyond one plane, so a sphere
      // touching the volume still counts as inside.
      if(dist < -radius) return false;
    }

    return true;
  }

  // === Configuration ===

  /** Returns an integer configuration value from the activity. */
  public final int getInt(String name, int defaultValue) {
    return activity.getInt(name, defaultValue);
  }

  /** Returns a long integer configuration value from the activity. */
  public final long getLong(String name, long defaultValue) {
    return activity.getLong(name, defaultValue);
  }

  /** Returns a string configuration value from the activity. */
  public final String getString(String name, String defaultValue) {
    return activity.getString(name, defaultValue);
  }

  /** Removes all anchored drawable widgets. */
  public final void clearDrawables() {
    drawables.clear();
  }

  /** Passes the keep-awake flag to the activity. */
  public final void setKeepAwake(boolean value) {
    activity.setKeepAwake(value);
  }

  /** Returns a boolean configuration value from the activity. */
  public final boolean getBoolean(String name, boolean defaultValue) {
    return activity.getBoolean(name, defaultValue);
  }

  // === Getters ===

  public final float getHeight() { return viewHeight; }

  public final float getWidth() { return viewWidth; }

  /** Takes a pooled input state, unprojects its screen position and passes it to the anchored widgets. */
  public final PooledRenderState nextEvent() {
    // Obtained from the pool and handed to the caller; ids other than 1 to 5 are returned without
    // any processing.
    PooledRenderState item = PooledRenderState.obtain();
    int id = item.getId();

    switch(id) {
      case 1:
      case 3:
      case 2:
      case 4:
      case 5:
        Vec3 m = Vec3.obtain();

        float x = (float) item.getX();
        float y = (float) item.getY();

        // Unprojects the screen point at the near-plane depth through the world camera; the
        // position is stored only when the call returns 1.
        if(GeometryUtil.unprojectToWorld(x, y, nearPlane, viewMatrixOut, projectionMatrix, viewport, m) == 1) {
          item.setPosition3(m);
        }

        // The same screen point through the widget layer's matrices, stored as the item's second
        // vector under the same return-value rule.
        if(GeometryUtil.unprojectToWorld(x, y, nearPlane, pickMatrixOut, pickMatrix, viewport, m) == 1) {
          item.setVelocity3(m);
        }

        // Clears the renderer's matrix stack before the hit-test traversal below runs.
        glRenderer.resetMatrixStack();

        int numDrawables = drawables.size();
        // Every anchored widget's tree is tested in insertion order, with the widget projection
        // and the current viewport.
        for(int j = 0; j < numDrawables; j++) {
          AnchorLayout a = (AnchorLayout) drawables.get(j);
          a.target.renderTree(this, item, pickMatrix, viewport);
        }

        // The combined test holds only for id 4 with a frame value above zero.
        if(item.getFrame() > 0 && id != 1 && id != 2 && id == 4) {
          item.getOwner().onUpdate();
        }

        m.release();
        break;
    }

    return item;
  }

  /** Delegates to the render state pool. */
  public final boolean hasEvents() {
    return PooledRenderState.hasPooled();
  }

  public final int getFrameCount() { return frameCount; }

  public final int getGeneration() { return startFrame; }

  public final long getTime() {
    return System.currentTimeMillis();
  }

  public final int getFrameDelta() {
    return deltaTime;
  }

  public final void start() {
    // Tuning is applied on each start, before registration is attempted.
    sensorListener.applyAggressiveTuning();
    running = true;

    // If sensors are already registered, running stays true without registering again.
    if(!sensorsRegistered) {
      running = registerSensors(false);
    }
  }

  protected final void pause() {
    // Passing true keeps sensorsRegistered set so the following resume registers again.
    unregisterSensors(true);
    SoundManager.pauseAllSounds();
    PooledRenderState.acquire(41);
  }

  protected final void resume() {
    if(sensorsRegistered) {
      // Re-registers only if pause left the flag set. The useMagnetometer field decides whether
      // the magnetometer is included.
      registerSensors(useMagnetometer);
    }

    PooledRenderState.acquire(42);
  }

  public final GlRenderer getRenderer() {
    return glRenderer;
  }

  public final void release() {
    // After this, no GL callback or RenderContext method that uses the listener or activity may
    // run, since both fields are now null.
    listener = null;
    activity = null;
  }

  // === Renderer interface ===

  /** Called each frame by the GL thread. Renders root scene and overlays. */
  public final void onDrawFrame(GL10 gl) {
    try {
      glRenderer.setGL((GL11) gl);

      // Runs once per renderer on the first frame, handing the game this context, then requests a
      // garbage collection before drawing starts.
      if(!started) {
        listener.onItemAdded(this);
        started = true;
        System.gc();
      }

      // Projections are rebuilt every frame from the current surface size, and the world model
      // matrix combines the camera rotation with cameraPosition.
      setProjection(screenMode, projectionMatrix);
      viewMatrixOut.translateFrom(viewMatrix, cameraPosition);

      setProjection(projectionMode, pickMatrix);
      pickMatrixOut.setIdentity();
      // The widget layer always uses this fixed view 50 units back, independent of setLookAt.
      pickMatrixOut.translateBy(0, 0, -50);
      glRenderer.setMatrices(projectionMatrix, pickMatrix);
      glRenderer.setModelMatrix(viewMatrixOut);
      glRenderer.reset();
      glRenderer.clear(clearRed, clearGreen, clearBlue, clearAlpha);

      // render overlay
      if(overlayNode != null) {
        // The overlay uses viewMatrix without the camera translation, so it turns with the camera
        // but does not move with it; it is drawn before the scene with texture offset -10000.
        glRenderer.setRootMatrix(viewMatrix);
        glRenderer.pushMode(0);
        glRenderer.setTextureOffset(-10000);
        overlayNode.draw(glRenderer);
        glRenderer.popMode();
      }

      // render the root scene
      if(lighting) {
        glRenderer.pushMode(1);
      }
      
      glRenderer.setTextureOffset(0);
      glRenderer.setRootMatrix(viewMatrixOut);
      rootNode.draw(glRenderer);
      
      if(lighting) {
        glRenderer.popMode();
      }
      
      // Widgets are drawn last with the fixed widget matrix and texture offset 10000, skipping any
      // whose target is not visible.
      glRenderer.setRootMatrix(pickMatrixOut);
      glRenderer.setTextureOffset(10000);

      // render anchored drawables
      int size = drawables.size();
      for(int i = 0; i < size; i++) {
        AnchorLayout drawable = (AnchorLayout) drawables.get(i);
        SceneNode t = drawable.target;
        if(t.visible) {
          t.draw(glRenderer);
        }
      }

      glRenderer.endFrame();

      // Called after every completed frame, once endFrame has run.
      listener.onItemRemoved(this);
      
      long currentTime = System.currentTimeMillis();
      
      // Milliseconds since the previous frame; the first frame after onSurfaceCreated measures
      // from the surface creation time.
      deltaTime = (int)(currentTime - lastFrameTime);
      lastFrameTime = currentTime;
      
      frameCount++;
    } catch(Throwable e) {
      Logger.debug("Caught error:");
      Logger.debug(e);
      Logger.sendLog();
      throw new RuntimeException("Caught application error", e);
    }
  }

  /** Handles surface size changes. Updates viewport, ortho bounds, and anchor positions. */
  public final void onSurfaceChanged(GL10 gl, int width, int height) {
    glRenderer.setGL((GL11) gl);

    // Stores the size read by setProjection, setLookAt and the orthoBounds below.
    viewWidth = width;
    viewHeight = height;

    gl.glViewport(0, 0, width, height);

    viewport[0] = 0;
    viewport[1] = 0;
    viewport[2] = width;
    viewport[3] = height;

    // Mirrors setProjection for projectionMode: pixel bounds for mode 2, unit aspect-corrected
    // bounds otherwise, including perspective mode 1.
    if(projectionMode == 2) {
      orthoBounds[0] = 0;
      orthoBounds[1] = 0;
      orthoBounds[2] = viewWidth;
      orthoBounds[3] = viewHeight;
    } else {
      float aspect = (float) viewWidth / (float) viewHeight;
      if(viewWidth > viewHeight) {
        orthoBounds[0] = -1 * aspect;
        orthoBounds[1] = -1;
        orthoBounds[2] = 1 * aspect;
        orthoBounds[3] = 1;
      } else {
        orthoBounds[0] = -1;
        orthoBounds[1] = -1 / aspect;
        orthoBounds[2] = 1;
        orthoBounds[3] = 1 / aspect;
      }
    }

    // Re-places every anchor for the new size, after the bounds above are written.
    int size = drawables.size();
    for(int i = 0; i < size; i++) {
      AnchorLayout drawable = (AnchorLayout) drawables.get(i);
      drawable.placeTarget();
    }

    // Passes the current display rotation to the sensor listener on every size change.
    WindowManager windowmanager = (WindowManager) activity.getSystemService("window");
    Display display = windowmanager.getDefaultDisplay();
    int rot = display.getOrientation();
    sensorListener.setDisplayRotation(rot);
    PooledRenderState.acquire(43);
  }

  /** Initializes the GL renderer and starts the frame timer. */
  public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
  
    glRenderer.setGL((GL11) gl);
    // GL state is set up again each time the surface is created, with lighting chosen by the
    // constructor flag.
    glRenderer.initialize();
    glRenderer.flush();
    glRenderer.initState(lighting);
    // Records the frame count at surface creation for getGeneration and restarts frame timing so
    // the next delta is measured from here.
    startFrame = frameCount;
    lastFrameTime = System.currentTimeMillis();
    deltaTime = 0;
  
  }
  
  // === Config chooser ===

  /** Logs every EGL config and picks one with at least RGB565 colour and a 16-bit depth buffer. */
  public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

    // Reads at most 100 configs; the count returned may be smaller.
    EGLConfig[] configs = new EGLConfig[100];
    int[] count = new int[1];
    egl.eglGetConfigs(display, configs, 100, count);

    int num = count[0];
    Logger.info("Choose EGLConfig looking for config (found " + num + ")...");

    int selectedConfig = 0;

    for(int i = 0; i < num; i++) {
      Logger.info("EGLConfig " + i + " (" + configs[i] + ")");

      int[] target = new int[1];
      EGLConfig config = configs[i];
      // Each attribute is queried by the numeric id beside its log label; only the colour channels
      // and depth decide the choice, while native renderable, alpha and stencil are only logged.
      egl.eglGetConfigAttrib(display, config, 12333, target);
      Logger.info("  Native renderable: " + target[0]);

      egl.eglGetConfigAttrib(display, config, 12324, target);
      Logger.info("  Red Size : " + target[0]);

      // Thresholds 5, 6, 5 and 16 require at least RGB565 colour and a 16-bit depth buffer.
      boolean isGood = (target[0] >= 5);

      egl.eglGetConfigAttrib(display, config, 12323, target);
      Logger.info("  Green Size : " + target[0]);
      isGood = isGood && (target[0] >= 6);
      egl.eglGetConfigAttrib(display, config, 12322, target);
      Logger.info("  Blue Size : " + target[0]);
      isGood = isGood && (target[0] >= 5);
      egl.eglGetConfigAttrib(display, config, 12321, target);
      Logger.info("  Alpha Size : " + target[0]);
      egl.eglGetConfigAttrib(display, config, 12326, target);
      Logger.info("  Stencil Size : " + target[0]);
      egl.eglGetConfigAttrib(display, config, 12325, target);
      Logger.info("  Depth Size : " + target[0]);
      isGood = isGood && (target[0] >= 16);

      // selectedConfig doubles as the not-yet-chosen marker, so a qualifying config replaces it
      // only while it is still 0; when no config qualifies, index 0 is returned.
      if(isGood && selectedConfig == 0) {
        Logger.info("GOOD");
        selectedConfig = i;
      }
    }

    Logger.info("Selecting config: " + selectedConfig + " (" + configs[selectedConfig] + ")");
    int[] configSpec = {
      EGL10.EGL_DEPTH_SIZE, 16,
      EGL10.EGL_NONE
    };

    int[] val = new int[1];
    egl.eglChooseConfig(display, configSpec, new EGLConfig[1], 1, val);

    return configs[selectedConfig];
  }
}
