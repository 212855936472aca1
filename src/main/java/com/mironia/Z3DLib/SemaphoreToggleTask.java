/*
 * Applies an activity's keepAwake flag to its wake lock when run: acquires it if set, releases it
 * otherwise.
 */
package com.mironia.Z3DLib;

final class SemaphoreToggleTask implements Runnable {
   private AppActivity activity;

   SemaphoreToggleTask(AppActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      try {
         if(((AppActivity)this.activity).keepAwake) {
            ((AppActivity)this.activity).wakeLock.acquire();
         } else {
            ((AppActivity)this.activity).wakeLock.release();
         }
      } catch (RuntimeException ignored) {
         // A RuntimeException from the lock, such as releasing one not held, is ignored.
         ;
      }

   }
}
