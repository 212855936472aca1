package com.mironia.SpaceOut;

import com.mironia.Z3DLib.scene.SceneNode;
import com.mironia.Z3DLib.scene.SegmentCollider;

public final class FadeAnimator {
    private static final int MAX_SLOTS = 20;
    private SpaceEntity[] slots = new SpaceEntity[MAX_SLOTS];
    private int count = 0;
    private long lastTime;

    public FadeAnimator() {
        this.lastTime = System.currentTimeMillis();
    }

    private SpaceEntity findSlot(SceneNode sprite) {
        for (int i = 0; i < this.count; i++) {
            if (this.slots[i].sprite == sprite) {
                return this.slots[i];
            }
        }
        SpaceEntity slot = new SpaceEntity(this, sprite);
        slot.posX = sprite.getAlpha();
        slot.velX = slot.posX;
        this.slots[this.count++] = slot;
        return slot;
    }

    public final void update() {
        long now = System.currentTimeMillis();
        float dt = ((float) (now - this.lastTime)) / 1000.0f;
        this.lastTime = now;
        for (int i = 0; i < this.count; i++) {
            SpaceEntity slot = this.slots[i];
            if (slot.active) {
                slot.velX += slot.velY * dt;
                if (slot.velY < 0.0f && slot.velX < slot.posY) {
                    slot.velX = slot.posY;
                    slot.sprite.setVisible(false);
                    if (slot.dead) {
                        slot.getSprite().setFlying(false);
                    }
                    slot.active = false;
                } else if (slot.velY <= 0.0f || slot.velX <= slot.posY) {
                    slot.sprite.setVisible(true);
                    if (slot.dead) {
                        slot.getSprite().setFlying(true);
                    }
                } else {
                    slot.sprite.setVisible(true);
                    slot.velX = slot.posY;
                    slot.active = false;
                    if (slot.dead) {
                        slot.getSprite().setFlying(true);
                    }
                }
                slot.sprite.setAlpha(slot.velX);
            }
        }
    }

    public final void fade(SegmentCollider sprite, boolean fadeIn) {
        SpaceEntity slot = findSlot(sprite);
        float f;
        slot.velY = fadeIn ? 4.0f : -4.0f;
        if (fadeIn) {
            f = slot.posX;
        } else {
            f = 0.0f;
        }
        slot.posY = f;
        slot.dead = true;
        slot.active = true;
    }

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
        float f = 1.0f / duration;
        slot.velY = fadeIn ? f : -f;
        slot.posY = fadeIn ? slot.posX : 0.0f;
        slot.dead = false;
        slot.active = true;
    }
}
