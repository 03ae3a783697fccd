/*
 * Static wrappers that forward debug and error messages, with the caller's tag, to
 * android.util.Log.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.util.Log;

/**
 * The framework's log, over android.util.Log.
 */
public class Logger {

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void e(String tag, String msg, Throwable throwable) {
    Log.e(tag, msg, throwable);
  }
}
