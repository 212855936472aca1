/*
 * Hit-tests the pointer during renderTree instead of drawing. It projects two points at z -50 in
 * the node's model-view space to the screen and tests the pointer position held in
 * PooledRenderState against a shape built from that projected segment: a circle in mode 0 or a
 * rectangle in mode 1. A hit is kept only when it is nearer the projected start than the hit
 * already recorded, so the state ends with the closest collider visited.
 */
package com.mironia.Z3DLib.scene;

import com.mironia.Z3DLib.GeometryUtil;
import com.mironia.Z3DLib.Matrix4;
import com.mironia.Z3DLib.PooledRenderState;
import com.mironia.Z3DLib.RenderContext;
import com.mironia.Z3DLib.Vec3;
import com.mironia.Z3DLib.render.GlRenderer;

public class SegmentCollider extends SceneNode {


    /**
     * Shared by all instances; slots 0-1 hold the start's screen x,y and slots 4-5 hold the end's.
     */
    private static float[] scratchPoints = new float[8];
    private int mode;
    private float endX;
    private float endY;
    private boolean enabled;

    public SegmentCollider() {
        this.mode = 0;
        // The default mode-0 length is sqrt(0.5), about 0.707, and endY stays 0.
        this.endX = (float)Math.sqrt(0.5D);

        this.enabled = true;

    }

    public SegmentCollider(SceneNode node) {
        super(node);
        this.mode = 0;
        this.endX = (float)Math.sqrt(0.5D);

        this.enabled = true;

    }

    // 切换为以投影线段为对角线的区域检测
    public final void init() {
        this.mode = 1;
        this.endX = 0.3F;
        this.endY = 0.25F;
    }

    /**
     * endY is kept but ignored in mode 0.
     */
    public final void setLength(float length) {
        this.mode = 0;
        this.endX = length;
    }

    @Override
    public final void renderTree(RenderContext context, PooledRenderState state, Matrix4 projection, int[] viewport) {
        // Returning here also skips super.renderTree, so the children are not tested either.
        if(!this.visible || !this.enabled) {
            return;
        }
        GlRenderer renderer = context.getRenderer();
        this.prepareDraw(renderer);
        Matrix4 modelView = renderer.getCurrentMatrix();

        float dx;
        float dy;
        if(this.mode == 0) {
            Vec3 start = Vec3.obtain(0.0F, 0.0F, -50.0F);
            Vec3 end = Vec3.obtain(this.endX, 0.0F, -50.0F);
            // Both points must project with result 1, otherwise no test is made.
            if(GeometryUtil.projectToScreen(start, modelView, projection, viewport, scratchPoints, 0) == 1 && GeometryUtil.projectToScreen(end, modelView, projection, viewport, scratchPoints, 4) == 1) {
                //线段在屏幕上的投影
                dx = scratchPoints[4] - scratchPoints[0];
                dy = scratchPoints[5] - scratchPoints[1];

                float offsetX = state.getX() - scratchPoints[0];
                float offsetY = state.getY() - scratchPoints[1];
                float distanceSq = offsetX * offsetX + offsetY * offsetY;
                float lengthSq = dx * dx + dy * dy;
                // The hit circle is centered on the projected start, with the projected length as
                // radius: start (100,200) and end (130,240) give radius 50, and a pointer at
                // (120,200) is 20 away, which counts as a hit.
                if(distanceSq < lengthSq) {
                    float distance = (float)Math.sqrt((double)distanceSq);
                    // A progress of 0 means no hit has been recorded yet.
                    if(state.getProgress() == 0.0F || distance < state.getProgress()) {
                        state.setFrame(this.layer);
                        state.setProgress(distance);
                        state.setOwner(this);
                    }
                }
            }

            start.release();
            end.release();
        } else {
            Vec3 start = Vec3.obtain(0.0F, 0.0F, -50.0F);
            Vec3 end = Vec3.obtain(this.endX, this.endY, -50.0F);
            Vec3 point = Vec3.obtain();
            if(GeometryUtil.projectToScreen(start, modelView, projection, viewport, scratchPoints, 0) == 1 && GeometryUtil.projectToScreen(end, modelView, projection, viewport, scratchPoints, 4) == 1) {
                dx = scratchPoints[4] - scratchPoints[0];
                dy = scratchPoints[5] - scratchPoints[1];
                // The rectangle is centered on the projected start with half-extents |dx| and
                // |dy|; the example points above give x 70..130 and y 160..240.
                start.set(scratchPoints[0] - dx, scratchPoints[1] - dy, 0.0F);
                end.set(scratchPoints[0] + dx, scratchPoints[1] + dy, 0.0F);
                point.set(state.getX(), state.getY(), 0.0F);
                // A distance of 0 means the pointer is inside the box or on its edge.
                if(point.distanceToBox(start, end) == 0.0F) {
                    float offsetX = state.getX() - scratchPoints[0];
                    float offsetY = state.getY() - scratchPoints[1];
                    float distance = (float)Math.sqrt((double)(offsetX * offsetX + offsetY * offsetY));
                    if(state.getProgress() == 0.0F || distance < state.getProgress()) {
                        state.setFrame(this.layer);
                        state.setProgress(distance);
                        state.setOwner(this);
                    }
                }
            }

            start.release();
            end.release();
            point.release();
        }

        // Children are tested after this node's own check.
        this.endDraw(renderer);
        super.renderTree(context, state, projection, viewport);
    }

    public final void setFlying(boolean enabled) {
        this.enabled = enabled;
    }

}
