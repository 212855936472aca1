package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

abstract class BaseStage {
  private LevelCatalog owner;
  protected String primaryName;
  protected String secondaryName;
  private int variant;

  protected BaseStage(LevelCatalog owner, String primaryName, String secondaryName, int variant) {
    this.owner = owner;
    this.primaryName = primaryName;
    this.secondaryName = secondaryName;
    this.variant = variant;
  }

  protected abstract LevelScreen build(GlRenderer renderer, int levelIndex);
}
