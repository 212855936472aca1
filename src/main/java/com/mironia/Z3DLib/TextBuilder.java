/*
 * Appends numbers and times as decimal text into a reusable StringBuilder, and every append method
 * returns this for chaining. Numbers are written digit by digit by walking powers of ten from the
 * top, skipping leading zeros until the first non-zero digit. sharedInstance is one builder for
 * all users, who call clear() before building.
 */
package com.mironia.Z3DLib;

public final class TextBuilder {
   /**
    * Keeps whatever the last caller wrote, so callers clear() it before use.
    */
   public static TextBuilder sharedInstance = new TextBuilder((byte)0);
   private StringBuilder buffer;

   public TextBuilder() {
      this.buffer = new StringBuilder(100);
   }

   private TextBuilder(byte dummy) {
      this.buffer = new StringBuilder();
   }

   public final StringBuilder getBuffer() {
      return this.buffer;
   }

   public final TextBuilder clear() {
      this.buffer.setLength(0);
      return this;
   }

   /**
    * Writes value truncated, not rounded, to digits decimals: 3.14159 with 2 gives scale 100 and
    * lv 314, then '3', '.', '1', '4', that is 3.14.
    */
   public final TextBuilder appendFixed(float value, int digits) {
      int count = 0;
      long scale = 1L;

      while(count < digits) {
         ++count;
         scale = 10L * scale;
      }

      long lv = (long)((float)scale * value);
      if(lv < 0L) {
         this.buffer.append("-");
         lv = -lv;
      }

      // Below 1 there is no integer digit, so a 0 is written first: 0.05 with 2 gives lv 5, then
      // 0, the point, and 05, as the point turns zero-writing on.
      if(lv < scale) {
         this.buffer.append("0");
      }

      int writeZeroes = 0;

      // Walks from the 10^9 place of the integer part down to the last decimal digit
      for(long p = 1000000000L * scale; p > 0L; p /= 10L) {
         long n = lv / p % 10L;
         if(n > 0L) {
            writeZeroes = 1;
         }

         if(writeZeroes != 0) {
            this.buffer.append((char)(int)(n + 48L));
         }

         // With digits 0 no point is written, so 7 with 0 gives 7.
         if(p == scale && digits != 0) {
            this.buffer.append(".");
            writeZeroes = 1;
         }
      }

      return this;
   }

   public final TextBuilder appendInt(int value) {
      return this.appendIntGrouped(value, false);
   }

   public final TextBuilder appendIntGrouped(int value, boolean grouping) {
      if(value == 0) {
         this.buffer.append("0");
      } else {
         if(value < 0) {
            this.buffer.append("-");
            value = -value;
         }

         int decimalScalar = 1000000000;
         int loc = 10;
         int writeZeroes = 0;

         while(decimalScalar > 0) {
            int n = (int)((long)value / (long)decimalScalar % 10L);
            if(n > 0) {
               writeZeroes = 1;
            }

            if(writeZeroes != 0) {
               this.buffer.append(n);
               // loc is the digit's place from the right (10 = billions); a comma follows places
               // 10, 7 and 4, so 1234567 becomes 1,234,567.
               if(grouping && (loc + 2) % 3 == 0 && loc != 1) {
                  this.buffer.append(",");
               }
            }

            decimalScalar /= 10;
            --loc;
         }
      }

      return this;
   }

   public final TextBuilder appendLong(long value) {
      if(value == 0L) {
         this.buffer.append("0");
      } else {
         if(value < 0L) {
            this.buffer.append("-");
            value = -value;
         }

         long decimalScalar = 1000000000000000000L;
         int countdown = 19;
         int writeZeroes = 0;

         while(decimalScalar > 0L) {
            int n = (int)(value / decimalScalar % 10L);
            if(n > 0) {
               writeZeroes = 1;
            }

            if(writeZeroes != 0) {
               this.buffer.append(n);
               // Unlike appendInt, always groups: a comma follows places 19, 16, ..., 4, so 1234
               // becomes 1,234.
               if(countdown % 3 == 1 && countdown != 1) {
                  this.buffer.append(",");
               }
            }

            decimalScalar /= 10L;
            --countdown;
         }
      }

      return this;
   }

   public final TextBuilder appendString(String text) {
      this.buffer.append(text);
      return this;
   }

   public final TextBuilder appendTime(float totalSeconds, int precision) {
      // 75.5 seconds with precision 1 gives 1 minute and 15.5, written 1:15.5; under a minute only
      // seconds are written, and seconds below 10 get a leading 0 after the colon, as in 1:05.0.
      float minutes = (float)Math.floor((double)(totalSeconds / 60.0F));
      float seconds = totalSeconds - 60.0F * minutes;
      if(minutes > 0.0F) {
         this.appendFixed(minutes, 0).appendString(":");
         if(seconds < 10.0F) {
            this.appendString("0");
         }
      }

      this.appendFixed(seconds, precision);
      return this;
   }

   @Override
   public final String toString() {
      return this.buffer.toString();
   }
}
