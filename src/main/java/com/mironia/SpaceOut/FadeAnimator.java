/*
 * Runs per-sprite alpha fades: findSlot gives each sprite one entry, fade and fadeWithDuration set
 * a rate and target on it, and update, called repeatedly, steps every active entry by the
 * wall-clock seconds since the previous update and writes the alpha back to the sprite. An entry
 * stops once it passes its target; a fade-out ends with the sprite hidden, a fade-in with it
 * shown. Entries stay until remove is called.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;

public final class FadeAnimator {
    /**
     * The slots array is never grown, so at most 20 distinct sprites can be tracked at once.
     */
    private static final int MAX_SLOTS = 20;
    private SpaceEntity[] slots = new SpaceEntity[MAX_SLOTS];
    private int count = 0;
    /**
     * Time of the previous update; the first update measures from construction.
     */
    private long lastTime;

    public FadeAnimator() {
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Matches by identity; a new entry records the sprite's current alpha as its full alpha, so a
     * later fade-in returns to the alpha the sprite had when first seen.
     */
    private SpaceEntity findSlot(SceneNode sprite) {
        for (int i = 0; i < this.count; i++) {
            if (this.slots[i].sprite == sprite) {
                return this.slots[i];
            }
        }
        SpaceEntity slot = new SpaceEntity(this, sprite);
        slot.fullAlpha = sprite.getAlpha();
        slot.alpha = slot.fullAlpha;
        this.slots[this.count++] = slot;
        return slot;
    }

    public final void update() {
        long now = System.currentTimeMillis();
        float dt = (now - this.lastTime) / 1000.0f;
        this.lastTime = now;
        for (int i = 0; i < this.count; i++) {
            SpaceEntity slot = this.slots[i];
            if (slot.active) {
                slot.alpha += slot.fadeRate * dt;
                // Fading out and now below target: clamp, hide, and turn flying off for collider
                // entries. An alpha exactly at 0 stays in the next branch until it drops below.
                if (slot.fadeRate < 0.0f && slot.alpha < slot.targetAlpha) {
                    slot.alpha = slot.targetAlpha;
                    slot.sprite.setVisible(false);
                    if (slot.isCollider) {
                        slot.getSprite().setFlying(false);
                    }
                    slot.active = false;
                } else if (slot.fadeRate <= 0.0f || slot.alpha <= slot.targetAlpha) {
                    slot.sprite.setVisible(true);
                    if (slot.isCollider) {
                        slot.getSprite().setFlying(true);
                    }
                } else {
                    // Fading in past target: clamp and stop. With rate 4, start 0 and full alpha
                    // 1, a 0.3 s gap gives 1.2, clamped to 1.
                    slot.sprite.setVisible(true);
                    slot.alpha = slot.targetAlpha;
                    slot.active = false;
                    if (slot.isCollider) {
                        slot.getSprite().setFlying(true);
                    }
                }
                slot.sprite.setAlpha(slot.alpha);
            }
        }
    }

    public final void fade(SegmentCollider sprite, boolean fadeIn) {
        SpaceEntity slot = findSlot(sprite);
        float targetAlpha;
        // Four alpha units per second, so going from 0 to a full alpha of 1 takes 0.25 s.
        slot.fadeRate = fadeIn ? 4.0f : -4.0f;
        if (fadeIn) {
            targetAlpha = slot.fullAlpha;
        } else {
            targetAlpha = 0.0f;
        }
        slot.targetAlpha = targetAlpha;
        // Only entries set up here toggle flying in update.
        slot.isCollider = true;
        slot.active = true;
    }

    /**
     * Shifts every later entry down one place; count drops only when the sprite was found.
     */
    public final void remove(SceneNode sprite) {
        boolean shift = false;
        for (int i = 0; i < this.count; i++) {
            if (shift) {
                this.slots[i - 1] = this.slots[i];
            } else if (this.slots[i].sprite == sprite) {
                shift = true;
            }
        }
        if (shift) {
            this.count--;
        }
    }

    public final void fadeWithDuration(SceneNode sprite, boolean fadeIn, float duration) {
        SpaceEntity slot = findSlot(sprite);
        // A duration of 2 gives 0.5 per second, so a full alpha of 1 takes 2 s and a full alpha of
        // 0.5 takes 1 s; a zero duration gives an infinite rate.
        float rate = 1.0f / duration;
        slot.fadeRate = fadeIn ? rate : -rate;
        slot.targetAlpha = fadeIn ? slot.fullAlpha : 0.0f;
        // Clears isCollider even if an earlier fade call set it, so update stops toggling flying
        // for this sprite.
        slot.isCollider = false;
        slot.active = true;
    }
}
