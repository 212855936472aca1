/*
 * Aliases drawable resource ids from the SpaceOutLite R class under names the game package uses.
 * Each field is a static final int set when the class loads, and the class has no logic.
 */
package com.mironia.SpaceOut;

import com.mironia.SpaceOutLite.R;

/** Drawable ids of block textures, the background grid and level effect textures. */
final class Textures {
  /**
   * block1 to block23 are separate drawables, and nothing here groups them beyond their numbers.
   */
  static final int block1 = R.drawable.block1;
  static final int block2 = R.drawable.block2;
  static final int block3 = R.drawable.block3;
  static final int block4 = R.drawable.block4;
  static final int block5 = R.drawable.block5;
  static final int block6 = R.drawable.block6;
  static final int block7 = R.drawable.block7;
  static final int block8 = R.drawable.block8;
  static final int block9 = R.drawable.block9;
  static final int block10 = R.drawable.block10;
  static final int block11 = R.drawable.block11;
  static final int block12 = R.drawable.block12;
  static final int block13 = R.drawable.block13;
  static final int block14 = R.drawable.block14;
  static final int block15 = R.drawable.block15;
  static final int block16 = R.drawable.block16;
  static final int block17 = R.drawable.block17;
  static final int block18 = R.drawable.block18;
  static final int block19 = R.drawable.block19;
  static final int block20 = R.drawable.block20;
  static final int block21 = R.drawable.block21;
  static final int block22 = R.drawable.block22;
  static final int block23 = R.drawable.block23;
  /**
   * BlockModel binds this as its second texture, and its uv1 coordinates pick 0.25 by 0.25 cells
   * of it.
   */
  static final int grid = R.drawable.grid;
  static final int SPHERE_TEXTURE = R.drawable.sphere_texture;
  static final int PARTICLE_TEXTURE = R.drawable.particle_texture_2;
  static final int SPARK_TEXTURE = R.drawable.spark_texture;
  static final int IMAGE_RESOURCE = R.drawable.image_resource;
}
