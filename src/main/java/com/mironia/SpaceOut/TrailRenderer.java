/*
 * Draws a fading, spinning trail behind each ball: update writes each active ball's position into
 * the first of its five slots, shifting older positions back one slot per 25 ms step, and draw
 * renders a textured quad at every filled slot, fainter the older it is. draw takes its clock from
 * the last update. Float.MIN_VALUE marks an empty slot.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;
import com.mironia.Z3DLib.scene.ImageSprite;

import javax.microedition.khronos.opengles.GL10;

public final class TrailRenderer extends ImageSprite {
    private static final int NUM_STEPS = 4;
    private static final int PIECE_SIZE = 5;
    private long lastStep;
    private float scale;
    private long time;
    private float[] xs;
    private float[] ys;
    
    public TrailRenderer(GlRenderer theRenderer) {
        this.scale = 1.0f;
        resourceId = BlockIds.TRAIL_TEXTURE;
        theRenderer.preloadTexture(resourceId);     
        setTranslation(0.0f, 0.0f, 2.0f);
        this.xs = new float[80];
        // 80 slots are 16 balls × PIECE_SIZE 5, so update handles at most 16 balls; ball i owns
        // slots 5i to 5i+4, newest first.
        this.ys = new float[80];
        for (int i = 0; i < this.xs.length; i++) {
            // Float.MIN_VALUE is the smallest positive float and is the empty marker tested in
            // draw.
            this.xs[i] = Float.MIN_VALUE;
            this.ys[i] = Float.MIN_VALUE;
        }
        drawMode = 7;
    }
    
	public final void init() {
        for (int i = 0; i < this.xs.length; i++) {
            this.xs[i] = Float.MIN_VALUE;
            this.ys[i] = Float.MIN_VALUE;
        }
    }
    
    public final void setScale(float scale) {
        this.scale = scale;
    }
    
    public final void update(long gameTime, Ball[] balls) {
        this.time = gameTime;
        // the stored trail positions are shifted back once every 25 ms
        long trailStep = this.time / 25;
        int ballCount = balls.length;
        for (int i = 0; i < ballCount; i++) {
            int index = i * PIECE_SIZE;
            if (balls[i].active) {
                // Shift only when a new 25 ms step has begun: game times 1010 and 1020 both give
                // step 40, 1025 gives 41. Slot 0 is overwritten on every call regardless.
                if (trailStep > this.lastStep) {
                    // Copies from the oldest end downward so each value moves back one slot before
                    // its source is overwritten.
                    for (int j = NUM_STEPS; j > 0; j--) {
                        this.xs[index + j] = this.xs[(index + j) - 1];
                        this.ys[index + j] = this.ys[(index + j) - 1];
                    }
                }
                this.xs[index] = balls[i].position.getX();
                this.ys[index] = balls[i].position.getY();
            } else {
                // An inactive ball clears all five slots so nothing is drawn for it.
                for (int j2 = 0; j2 < PIECE_SIZE; j2++) {
                    this.xs[index + j2] = Float.MIN_VALUE;
                    this.ys[index + j2] = Float.MIN_VALUE;
                }
            }
        }
        this.lastStep = trailStep;
    }

	@Override
	public final void draw(GlRenderer theRenderer) {
		if (this.visible) {
			prepareDraw(theRenderer);
			drawTextured(theRenderer);
			theRenderer.bindTexture(this.resourceId);
			theRenderer.pushMode(0);
			int trailCount = this.xs.length;
			int step = 0;
			// Fraction through a 2000 ms cycle, e.g. time 4500 gives 0.25, so the whole trail
			// turns once every 2 s.
			float desiredAngle = (this.time % 2000) / 2000.0f;
			// Divides by the scale field: a scale of 2 gives size 2.5.
			float baseSize = PIECE_SIZE / this.scale;
			for (int i = 0; i < trailCount; i++) {
				if (this.xs[i] != Float.MIN_VALUE) {
					theRenderer.pushMatrix();
					// step equals the slot's age because slots come in blocks of five; ages 0 to 4
					// give 1.0, 0.8, 0.6, 0.4, 0.2. This local shadows the field of the same name.
					float scale = 1.0f - (step * 0.2f);
					// Size is the same for every age; only alpha and rotation change with step,
					// each older piece turned 36 degrees less.
					float scaledSize = baseSize;
					theRenderer.getCurrentMatrix()
							.translateBy(this.xs[i], this.ys[i], 0.0f)
							.scale(scaledSize, scaledSize, scaledSize)
							.rotate((180.0f * scale) + (360.0f * desiredAngle),
									0.0f, 0.0f, 1.0f);
					theRenderer.setAlphaScale(scale);
					// Four vertices drawn as a triangle strip make one quad.
					theRenderer.drawPrimitive(GL10.GL_TRIANGLE_STRIP, 0, 4);
					theRenderer.popMatrix();
				}
				step++;
				if (step >= PIECE_SIZE)
					step = 0;
			}
			theRenderer.popMode();
			endDraw(theRenderer);
		}
	}
}
