/*
 * Wraps one message so that running the task passes it to Logger.postLog.
 */
package com.mironia.Z3DLib;

final class NativeCallTask implements Runnable {
   private final String message;

   NativeCallTask(String message) {
      this.message = message;
   }

   @Override
   public final void run() {
      Logger.postLog(this.message);
   }
}
