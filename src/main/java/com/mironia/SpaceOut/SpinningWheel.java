/*
 * A pulsing glow disc of radius 60 around a spinning sphere, which also bends the ball's gravity
 * towards itself. The constructor fills and uploads a 38-vertex triangle fan once. spin() turns
 * the sphere child, draw() fades the glow in and out, and pullGravity() blends the gravity
 * direction while the ball is within the disc.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.Vector2;
import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SphereMesh2;

import javax.microedition.khronos.opengles.GL10;

public final class SpinningWheel extends SceneNode {
  private LevelScreen world;
  private float pullWeight;
  private float pullRadiusSquared;
  private float angle;
  private int vertexCount;
  private float[] vertices;

  public SpinningWheel(LevelScreen level, int texture) {
    this.world = level;
    this.setTranslation(0.0f, 0.0f, -4.0f);
    SphereMesh2 mesh = new SphereMesh2(texture);
    mesh.setSize(3.0f);
    mesh.setLayer(0);
    this.addChild(mesh);
    this.pullWeight = 0.45f;
    this.pullRadiusSquared = 3600.0f;
    this.angle = 0.0f;
    this.drawMode = 1;
    this.setSize(0.0f);
    // 304 floats make 38 vertices of 8 floats each: the centre plus 37 rim vertices.
    this.vertices = new float[304];
    this.vertices[0] = 0.0f;
    this.vertices[1] = 0.0f;
    this.vertices[2] = 0.0f;
    this.vertices[3] = 0.0f;
    this.vertices[4] = 0.0f;
    this.vertices[5] = 0.0f;
    this.vertices[6] = 0.0f;
    this.vertices[7] = 1.0f;
    int step = 0;
    int degree = 360 / 36;
    // Ring of 37 vertices around the centre vertex, 8 floats each
    for (int i = 36; i >= 0; --i) {
      step += 8;
      float radian = 0.017453292f * (i * degree);
      this.vertices[step] = (float) Math.sin(radian) * 60.0f;
      this.vertices[step + 1] = (float) Math.cos(radian) * 60.0f;
      this.vertices[step + 2] = 0.0f;
      this.vertices[step + 3] = 15.0f;
      this.vertices[step + 4] = 0.0f;
      this.vertices[step + 5] = 0.0f;
      this.vertices[step + 6] = 0.0f;
      this.vertices[step + 7] = 1.0f;
    }
    this.vertexCount = 38;
    this.uploadFloats(this.vertices);
  }

  public final void spin(float timeDelta) {
    this.angle += 15.0f * timeDelta;
    this.getChild(0).setRotationY(this.angle);
  }

  @Override
  public final void draw(GlRenderer renderer) {
    // A 2-second triangle wave: time % 2000 of 1500 gives 1.5, which folds to 0.5 for an alpha of
    // 0.175; alpha peaks at 0.35.
    float tick = (world.getCurrentTime() % 2000L) * 0.001f;
    if (tick > 1.0f) {
      tick = 2.0f - tick;
    }
    this.setAlpha(tick * 0.35f);
    this.prepareDraw(renderer);
    renderer.pushMode(0);
    this.drawTextured(renderer);
    renderer.bindTexture(Assets.glowTexture);
    // A triangle fan needs the centre vertex first.
    renderer.drawPrimitive(GL10.GL_TRIANGLE_FAN, 0, this.vertexCount);
    renderer.popMode();
    this.drawChildren(renderer);
    this.endDraw(renderer);
  }

  public final void pullGravity(Vec3 ballGravity, Vector2 ballPosition) {
    Vector2 diff = Vector2.obtain();
    diff.setDifferenceFrom(this.translation, ballPosition);
    // pullRadiusSquared is compared with the squared distance, so 3600 is a radius of 60, matching
    // the ring.
    if (diff.lengthSquared() < this.pullRadiusSquared) {
      // The unit direction between the wheel and the ball is mixed into gravity's x and y with
      // weight 0.45.
      diff.normalize();
      ballGravity.lerpXY(diff, this.pullWeight);
    }
    diff.release();
  }
}
