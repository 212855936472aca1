/*
 * Callbacks for item additions and removals, each given a RenderContext, and for clearing.
 */
package com.mironia.Z3DLib;

public interface GameEventListener {
   void onItemAdded(RenderContext context);

   void onCleared();

   void onItemRemoved(RenderContext context);
}
