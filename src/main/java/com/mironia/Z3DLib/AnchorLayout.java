/*
 * Places a scene node relative to the renderer's orthographic bounds. The constructor stores the
 * renderer, the node, an anchor code and two offsets. placeTarget then picks an edge or a midpoint
 * on each axis from the anchor code, applies the offsets and calls setPosition on the node.
 */
package com.mironia.Z3DLib;

import com.mironia.Z3DLib.scene.SceneNode;

public final class AnchorLayout
{
    SceneNode target;
    private int anchor;
    private float offsetX;
    private float offsetY;

    /**
     * Only its orthoBounds array is read: indices 0 and 2 serve as the horizontal edges and 1 and
     * 3 as the vertical ones.
     */
    private SceneRenderer flags;

    public AnchorLayout(SceneRenderer flags, SceneNode target, int anchor, float offsetX, float offsetY)
    {
        this.flags = flags;
        this.target = target;
        this.anchor = anchor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Reads orthoBounds on every call, so it must be called again after the bounds change. Example
     * with bounds (-10,-5,10,5) and offsets (2,1): anchor 2 gives (10-2, 5-1) = (8,4), and anchor
     * 7 gives (0+2, 0+1) = (2,1).
     */
    public final void placeTarget()
    {
        float targetX;
        float targetY;
        // Offsets are subtracted at the right and top edges and added at the left and bottom
        // edges, so they move the point inward; at a midpoint they are added. Codes other than 1,
        // 2, 3, 4, 6, 7, 8 and 9, such as 0 or 5, take the final branch.
        if (anchor == 1)
        {
            // top left
            targetX = (this.flags.orthoBounds[0] + this.offsetX);
            targetY = (this.flags.orthoBounds[3] - this.offsetY);
        }
        else if (anchor == 3)
        {
            // top center
            targetX = ((this.flags.orthoBounds[0] + this.flags.orthoBounds[2]) / 2.0F + this.offsetX);
            targetY = (this.flags.orthoBounds[3] - this.offsetY);
        }
        else if (anchor == 2)
        {
            // top right
            targetX = (this.flags.orthoBounds[2] - this.offsetX);
            targetY = (this.flags.orthoBounds[3] - this.offsetY);
        }
        else if (anchor == 7)
        {
            // middle center
            targetX = ((this.flags.orthoBounds[0] + this.flags.orthoBounds[2]) / 2.0F + this.offsetX);
            targetY = ((this.flags.orthoBounds[1] + this.flags.orthoBounds[3]) / 2.0F + this.offsetY);
        }
        else if (anchor == 8)
        {
            // middle left
            targetX = (this.flags.orthoBounds[0] + this.offsetX);
            targetY = ((this.flags.orthoBounds[1] + this.flags.orthoBounds[3]) / 2.0F + this.offsetY);
        }
        else if (anchor == 9)
        {
            // middle right
            targetX = (this.flags.orthoBounds[2] - this.offsetX);
            targetY = ((this.flags.orthoBounds[1] + this.flags.orthoBounds[3]) / 2.0F + this.offsetY);
        }
        else if (anchor == 4)
        {
            // bottom right
            targetX = (this.flags.orthoBounds[2] - this.offsetX);
            targetY = (this.flags.orthoBounds[1] + this.offsetY);
        }
        else if (anchor == 6)
        {
            // bottom center
            targetX = ((this.flags.orthoBounds[0] + this.flags.orthoBounds[2]) / 2.0F + this.offsetX);
            targetY = (this.flags.orthoBounds[1] + this.offsetY);
        }
        else
        {
            // bottom left
            targetX = (this.flags.orthoBounds[0] + this.offsetX);
            targetY = (this.flags.orthoBounds[1] + offsetY);
        }
        target.setPosition(targetX, targetY);
    }
}
