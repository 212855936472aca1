/*
 * Animates and draws one block of a block group, which stays at its grid cell until it is knocked
 * loose. flash() starts a five-unit countdown that update() runs down, playing a combo sound for
 * each whole unit. When the countdown expires, the block is set flying, aimed away from gravity in
 * its group's local frame, and reported to the level through onBallHitGroup. aim() caches the
 * group matrix and scale that later updates reuse. Switch-like phases use the toggle methods,
 * which share a cooldown and forward commands to the level by index.
 */
package com.mironia.SpaceOut;

import android.util.FloatMath;
import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;

public final class MovingBlock extends SceneNode {
  protected int column;
  protected int row;
  protected int state;
  protected boolean toggled;
  protected boolean defaultToggled;
  protected float cooldown;
  protected float cooldownTime;
  protected Vec3 velocity;
  protected int type;
  protected int phase;
  /**
   * Seconds left in the loose fall; setFlying sets it to exactly 3, and update() aims the block
   * only while it still equals 3.
   */
  protected float timer;
  /**
   * Group transform captured by aim(); pushTransform() draws through it, and its inverse, with
   * translation cleared, turns gravity into group-local directions.
   */
  private Matrix4 groupMatrix;
  private Matrix4 inverseGroupMatrix;
  private boolean flying;
  /**
   * Counts down from 5 by delta * speed after flash(); its whole part picks the drawn frame.
   */
  private float flashTimer;
  /**
   * Accumulated angle for the tumbling of a block that falls without flying, growing by 300 per
   * second.
   */
  private float drift;
  /**
   * Length of a unit x-axis after the game and group transforms, as measured in aim().
   */
  private float groupScale;
  private Vec3 spinVelocity;
  protected int lockIndex;
  protected int offIndex;
  protected int onIndex;
  private LevelScreen level;
  protected int linkId;
  protected int staticSlot;
  protected Vec3 pose;

  /**
   * reset() runs last so the pose is placed from column and row; cooldownTime defaults to 1 until
   * copyFrom replaces it.
   */
  public MovingBlock(LevelScreen level, int column, int row) {
    this.velocity = new Vec3();
    this.pose = new Vec3();
    this.spinVelocity = new Vec3();
    this.cooldownTime = 1.0f;
    this.groupMatrix = new Matrix4();
    this.inverseGroupMatrix = new Matrix4();
    this.groupScale = 1.0f;
    this.level = level;
    this.column = column;
    this.row = row;
    this.reset();
  }

  protected final void init() {
    this.state = 0;
    this.phase = 1;
  }

  protected final void update(float delta, float speed, Vec3 gravity, BlockGroup grp) {
    if (this.timer > 0.0f) {
      Vec3 step = Vec3.obtain();
      Vec3 local = Vec3.obtain();
      // Only true right after setFlying() with no aim() after it; aim() shaves 0.0001 off timer,
      // so 3.0 becomes 2.9999 and the block is aimed only once.
      if (this.timer == 3.0f) {
        this.aim(gravity, grp);
      }

      this.timer -= delta;
      if (this.timer < 0.0f) {
        this.timer = 0.0f;
      }

      // Flying blocks tumble by spinVelocity; other blocks build drift, which updateTransform()
      // turns into a fixed-ratio rotation.
      if (this.flying) {
        step.setScaled(this.spinVelocity, delta);
        this.rotation[0] += step.getX();
        this.rotation[1] += step.getY();
        this.rotation[2] += step.getZ();
      } else {
        this.drift += 300.0f * delta;
      }

      local.transformFrom(this.inverseGroupMatrix, gravity);
      // Gravity adds in-plane acceleration scaled by groupScale; a non-flying block also sinks at
      // 100 per second squared along z.
      step.set(this.groupScale * local.getX(), this.groupScale * local.getY(), (this.flying ? 0.0f : -100.0f) * delta);
      this.velocity.add(step);
      step.setScaled(this.velocity, delta);
      this.pose.add(step);
      this.updateTransform();
      local.release();
      step.release();
    }

    if (this.flashTimer > 0.0f) {
      // floor is taken before the decrement, so crossing a whole number plays that number's sound,
      // e.g. going from 4.02 to 3.98 plays 4.
      float floor = FloatMath.floor(this.flashTimer);
      this.flashTimer -= delta * speed;
      // Expiry launches the block: z speed 50, one fewer block left in the group, then setFlying
      // and an immediate aim, so update() won't aim it again.
      if (this.flashTimer < 0.0f) {
        this.flashTimer = 0.0f;
        this.velocity.setComponent(2, 50.0f);
        grp.remaining--;
        this.setFlying(true);
        this.aim(gravity, grp);
        this.updateTransform();
        this.level.onBallHitGroup(this, grp, gravity);
      } else if (floor != FloatMath.floor(this.flashTimer)) {
        LevelScreen.playComboSound((int) floor);
      }
    }

    if (this.cooldown > 0.0f) {
      this.cooldown -= delta * speed;
      if (this.cooldown <= 0.0f) {
        this.cooldown = 0.0f;
      }
    }

  }

  /**
   * Copies only the behaviour settings; grid cell, pose, motion and timers stay as they are.
   */
  protected final void copyFrom(MovingBlock other) {
    this.state = other.state;
    this.phase = other.phase;
    // A negative type on the source leaves this block's own value in place.
    if (other.type >= 0) {
      this.type = other.type;
    }

    this.linkId = other.linkId;
    this.lockIndex = other.lockIndex;
    this.onIndex = other.onIndex;
    this.offIndex = other.offIndex;
    this.toggled = other.toggled;
    this.defaultToggled = other.defaultToggled;
    this.cooldownTime = other.cooldownTime;
  }

  protected final void draw(GlRenderer renderer, QuadGrid grid, long time) {
    // A frame of -1 means nothing is drawn; each phase picks a grid frame and a size.
    float scale = 1.5f;
    int frame = -1;
    float offsetY = 0.0f;
    if (this.phase == 1 && this.state > 1) {
      frame = this.state + 5;
      scale = 3.5f;
    } else if (this.phase == 5 || this.phase == 4) {
      frame = this.toggled ? 10 : 11;
      scale = 5.0f;
    } else if (this.phase != 6 && this.phase != 8) {
      // The flash frame is the whole part clamped to 0..4, and the size grows within each unit:
      // flashTimer 3.25 gives frame 3 and scale 1.5 + 0.75 = 2.25.
      if (this.flashTimer > 0.0f) {
        int flashFrame = (int) Math.floor(this.flashTimer);
        scale = 1.5f + (1.0f - (this.flashTimer - flashFrame));
        if (flashFrame > 4) {
          flashFrame = 4;
        }

        if (flashFrame < 0) {
          flashFrame = 0;
        }

        frame = flashFrame;
      } else if (this.phase == 3 && this.state == -1) {
        // Triangle wave over each second: time % 1000 of 750 gives 1.5, which folds to 0.5, so the
        // scale is 2.0.
        float pulse = (int) (time % 1000L) / 500.0f;
        if (pulse > 1.0f) {
          pulse = 2.0f - pulse;
        }

        frame = 5;
        scale = 1.5f + pulse;
      } else if (this.phase == 7) {
        frame = 12;
        scale = 3.0f;
        // Sawtooth that climbs from -0.5 up to 0 once per second.
        offsetY = ((int) (time % 1000L) / 500.0f * 0.5f - 0.5f);
      }
    } else {
      frame = this.cooldown > 0.0f ? 11 : 10;
      scale = 5.0f;
    }

    if (frame != -1) {
      renderer.pushMatrix();
      renderer.getCurrentMatrix().translateBy(this.pose.values[0], offsetY + this.pose.values[1], this.pose.values[2] + 1.01f).scale(scale, scale, 1.0f);
      renderer.pushOffset(10);
      grid.drawFrame(renderer, frame);
      renderer.popOffset();
      renderer.popMatrix();
    }
  }

  protected final void aim(Vec3 gravity, BlockGroup grp) {
    Vec3 origin = Vec3.obtain();
    Vec3 axis = Vec3.obtain();
    // groupMatrix holds the group transform alone, while world applies the game transform first,
    // so groupScale includes both.
    this.groupMatrix.setIdentity();
    grp.applyTransform(this.groupMatrix);
    Matrix4 world = Matrix4.obtain();
    world.setIdentity();
    grp.game.applyTransform(world);
    grp.applyTransform(world);
    origin.set(0.0f, 0.0f, 0.0f);
    axis.set(1.0f, 0.0f, 0.0f);
    // Measures how the group-plus-world transform scales a unit x-axis; the length becomes
    // groupScale.
    origin.transform(world);
    axis.transform(world);
    axis.subtract(origin);
    this.groupScale = axis.length();
    world.release();
    this.inverseGroupMatrix.setInverseOf(this.groupMatrix);
    // Only rotation and scale are kept, so gravity is turned into group-local directions, not
    // positions.
    this.inverseGroupMatrix.clearTranslation();
    axis.transformFrom(this.inverseGroupMatrix, gravity);
    // The local gravity loses its z and is scaled, then normalized to a unit in-plane direction
    // before the push.
    origin.set(axis.getX() * this.groupScale, axis.getY() * this.groupScale, 0.0f);
    origin.normalize();
    // Flying blocks get a push of 20 against gravity added to their velocity, plus a random spin
    // of up to 150 per axis; other blocks have their velocity replaced by that push.
    if (this.flying) {
      origin.scale(-20.0f);
      this.velocity.add(origin);
      this.spinVelocity.set((float) Math.random() - 0.5f, (float) Math.random() - 0.5f, (float) Math.random() - 0.5f);
      this.spinVelocity.scale(300.0f);
    } else {
      this.velocity.setScaled(origin, -20.0f);
    }

    axis.release();
    origin.release();
    this.timer -= 1.0E-4f;
  }

  protected final void setFlying(boolean flying) {
    this.flying = flying;
    this.timer = 3.0f;
    this.state = 0;
  }

  /**
   * Sets the current matrix to the previous one times groupMatrix, then applies the block's own
   * transform on top.
   */
  protected final void pushTransform(GlRenderer renderer) {
    renderer.pushMatrix();
    this.applyTransform(renderer.getCurrentMatrix().setFrom(renderer.getPreviousMatrix()).multiplyBy(this.groupMatrix));
  }

  protected final void updateTransform() {
    if (this.state != 0) {
      this.setVisible(true);
    } else if (this.timer > 0.0f) {
      this.setVisible(true);
    } else {
      this.setVisible(false);
    }

    this.addTranslation(this.pose);
    // Flying rotation is accumulated in update(), so only a non-flying block takes its rotation
    // from drift.
    if (!this.flying) {
      this.setRotation(this.drift, this.drift * 0.25f, this.drift * 0.3333f);
    }

  }

  protected final void reset() {
    this.pose.set(this.column * 4.0f, this.row * 1.32f, 0.0f);
    this.addTranslation(this.pose);
    this.drift = 0.0f;
    this.setRotation(0.0f, 0.0f, 0.0f);
    this.velocity.set(0.0f, 0.0f, 0.0f);
    this.timer = 0.0f;
    this.flashTimer = 0.0f;
    this.groupMatrix.setIdentity();
    this.toggled = this.defaultToggled;
    this.cooldown = 0.0f;
  }

  protected final void flash() {
    // Does nothing while a flash is already running, so repeated hits don't restart the countdown.
    if (!(this.flashTimer > 0.0f)) {
      this.flashTimer = 5.0f;
      LevelScreen.playComboSound((int) this.flashTimer);
    }
  }

  protected final void toggleOn() {
    if (!(this.cooldown > 0.0f)) {
      this.cooldown = 0.5f;
      // Passes the state from before the flip, e.g. an untoggled switch sends false and then
      // becomes toggled.
      this.level.setChainPaused(this.onIndex, this.toggled);
      this.toggled = !this.toggled;
      SpaceOut.soundPlayer.playSound(Assets.toggleSound);
    }
  }

  protected final void toggleOff() {
    // Acts only on a toggled switch; it fires the onIndex command, not offIndex, then toggles the
    // switches linked by lockIndex.
    if (this.toggled && !(this.cooldown > 0.0f)) {
      this.cooldown = 0.5f;
      this.toggled = !this.toggled;
      this.level.triggerCommand(this.onIndex);
      SpaceOut.soundPlayer.playSound(Assets.toggleSound);
      this.level.toggleLinkedSwitches(this.lockIndex);
    }
  }

  protected final void toggleAlt() {
    if (!(this.cooldown > 0.0f)) {
      // The cooldown comes from cooldownTime rather than the fixed 0.5 of the other two toggles;
      // the new state picks the onIndex or offIndex command.
      this.cooldown = this.cooldownTime;
      this.toggled = !this.toggled;
      if (this.toggled) {
        this.level.triggerCommand(this.onIndex);
      } else {
        this.level.triggerCommand(this.offIndex);
      }

      SpaceOut.soundPlayer.playSound(Assets.toggleSound);
    }
  }

  protected final void toggleAltLocked() {
    if (!(this.cooldown > 0.0f)) {
      this.cooldown = this.cooldownTime;
      this.toggled = !this.toggled;
      if (this.toggled) {
        this.level.triggerCommand(this.onIndex);
      } else {
        this.level.triggerCommand(this.offIndex);
      }

      SpaceOut.soundPlayer.playSound(Assets.toggleSound);
      this.level.toggleLinkedTimedSwitches(this.lockIndex);
    }
  }

  protected final boolean isActive() {
    return this.phase == 1 && this.state > 0 || this.phase == 3;
  }

  public final boolean isMoving() {
    return this.phase == 1 || this.phase == 3;
  }
}
