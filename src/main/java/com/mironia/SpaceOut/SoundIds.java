package com.mironia.SpaceOut;

import com.mironia.SpaceOutLite.R;

/** Raw ids of the combo sounds. */
final class SoundIds {
  /**
   * The ids come from com.mironia.SpaceOutLite.R, so these raw resources must exist in that
   * package.
   */
  static final int combo = R.raw.combo;
  static final int combo_max = R.raw.combo_max;
}
