/*
 * Abstract level collection: a count, plus a built screen, a label and a hint for each level
 * index.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

public abstract class LevelSet {
  public abstract int size();

  public abstract LevelScreen build(GlRenderer renderer, int levelIndex);

  public abstract String getLabel(int levelIndex);

  public abstract String getHint(int levelIndex);
}
