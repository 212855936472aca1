/*
 * Base for stage builders: stores the catalog and the two names every LevelScreen receives, and
 * leaves building the screen for a level index to subclasses.
 */
package com.mironia.SpaceOut;

import com.mironia.Z3DLib.render.GlRenderer;

abstract class BaseStage {
  protected LevelCatalog catalog;
  protected String primaryName;
  protected String secondaryName;
  private int variant;

  protected BaseStage(LevelCatalog catalog, String primaryName, String secondaryName, int variant) {
    this.catalog = catalog;
    this.primaryName = primaryName;
    this.secondaryName = secondaryName;
    this.variant = variant;
  }

  protected abstract LevelScreen build(GlRenderer renderer, int levelIndex);
}
