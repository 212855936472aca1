package com.mironia.Z3DLib;

final class SemaphoreToggleTask implements Runnable {
   private AppActivity activity;

   SemaphoreToggleTask(AppActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      try {
         // Acquires the lock when holdLock is set and releases it otherwise. RuntimeExceptions
         // from the lock are swallowed.
         if(((AppActivity)this.activity).holdLock) {
            ((AppActivity)this.activity).lock.acquire();
         } else {
            ((AppActivity)this.activity).lock.release();
         }
      } catch (RuntimeException ignored) {
         ;
      }

   }
}
