package com.mironia.Z3DLib;

/**
 * Mersenne Twister pseudo-random number generator.
 */
public final class MersenneTwister {

  /**
   * Standard 32-bit Mersenne Twister state of 624 words.
   */
  private int[] mt = new int[624];
  private int index = 0;

  /**
   * Constructs a generator seeded with the given value.
   * @param seed Initial seed value.
   */
  public MersenneTwister(int seed) {
    seed(seed);
  }

  /**
   * Advances the MT state and returns a uniform float in [0, 1).
   * @return The next random float.
   */
  private float nextFloat() {
    int k, y;
    // The whole state is regenerated once every 624 outputs, when index wraps to zero.
    if(index == 0) {
      for(k = 0;k < 624;k++) {
        int k_1 = k + 1;
        if(k_1 >= 624) {
          k_1 -= 624;
        }

        int k_m = k + 397;
        if(k_m >= 624) {
          k_m -= 624;
        }

        // Combines the top bit of one word with the low 31 bits of the next, using unsigned shifts
        // so the sign bit never spreads.
        y = (mt[k] & 0x80000000) | (mt[k_1] & 0x7fffffff);
        mt[k] = mt[k_m] ^ (y >>> 1);
        if((y & 1) == 1) {
          mt[k] = mt[k] ^ 0x9908b0df;
        }
      }
    }

    y = mt[index];
    // Tempering steps scramble the raw state word before output.
    y = y ^ (y >>> 11);
    y = y ^ ((y << 7) & 0x9d2c5680);
    y = y ^ ((y << 15) & 0xefc60000);
    y = y ^ (y >>> 18);

    index++;
    if(index >= 624) {
      index = 0;
    }

    // Keeps the top 24 bits, which fit exactly in a float mantissa, giving values 0 to 16777215
    // over 2^24, always below 1.
    return (y >>> 8) / 16777216f;
  }

  /**
   * Re-seeds the generator with the given value.
   * @param seed New seed value.
   */
  public final void seed(int seed) {
    mt[0] = seed;
    for(int i = 1;i < 624;i++) {
      // Standard seeding recurrence; int overflow wraps modulo 2^32 as intended.
      mt[i] = 1812433253 * (mt[i - 1] ^ (mt[i - 1] >>> 30)) + i;
    }
    // Forces regeneration on the next draw, so reseeding fully restarts the sequence.
    index = 0;
  }

  /**
   * Returns a uniform random int in [0, n).
   * @param n Upper bound (exclusive).
   * @return A random int in [0, n).
   */
  public final int nextInt(int n) {
    // For large n, float rounding can produce n, so the result is clamped. For n of zero or below,
    // this returns n-1 or less.
    int m = (int) (n * nextFloat());
    if(m >= n) {
      m = n - 1;
    }
    return m;
  }

  /**
   * Returns a uniform random int in [0, n) with a zero lower bound.
   * @param n Upper bound (exclusive).
   * @return A random int in [0, n).
   */
  public final int nextIntScaled(int n) {
    int m = (int) (0 + (n - 0) * nextFloat());
    if(m >= n) {
      m = n - 1;
    }
    return m;
  }
}
