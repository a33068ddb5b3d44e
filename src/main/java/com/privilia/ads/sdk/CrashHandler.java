/*
 * Logs each uncaught exception with its thread name, then passes it to whatever default handler
 * existed when this object was built.
 */
package com.privilia.ads.sdk;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
  private Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
      Thread.getDefaultUncaughtExceptionHandler();

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Logging.e("CrashHandler",
        "uncaughtException: " + thread.getName() + " " + ex.getMessage(), ex);

    if (uncaughtExceptionHandler != null) {
      uncaughtExceptionHandler.uncaughtException(thread, ex);
    }
  }
}
