/*
 * Wraps android.util.Log, gated by the shared static flag shouldDebug. Most methods log only when
 * it is true. The debug overloads invert this: they throw when it is true and log at error level
 * otherwise.
 */
package com.selsavik.androidstdlib.utils;

import android.util.Log;

/**
 * Util zum debugen
 */
public class DebugingUtils {

  /**
   * Public and process-wide; every method reads it at call time.
   */
  public static boolean shouldDebug = false;

  public static void d(final String tag, final String txt) {
    if (shouldDebug) {
      Log.d(tag, txt);
    }
  }

  /**
   * A checked exception is wrapped in IllegalStateException so it can be thrown without a throws
   * clause. A RuntimeException binds to the overload below instead, which rethrows it unchanged.
   */
  public static void debug(final String tag, final String info, final Exception e) {
    if (shouldDebug) {
      throw new IllegalStateException(e);
    } else {
      Log.e(tag, info, e);
    }
  }

  public static void debug(final String tag, final String info, final RuntimeException e) {
    if (shouldDebug) {
      throw e;
    } else {
      Log.e(tag, info, e);
    }
  }

  public static void e(final String tag, final String txt) {
    if (shouldDebug) {
      Log.e(tag, txt);
    }
  }

  public static void w(final String tag, final String txt) {
    if (shouldDebug) {
      Log.w(tag, txt);
    }
  }

  public static void e(final String tag, final String txt, final Exception e) {
    if (shouldDebug) {
      Log.e(tag, txt, e);
    }
  }

  public static void e(final String tag, final String txt, final VirtualMachineError e) {
    if (shouldDebug) {
      Log.e(tag, txt, e);
    }
  }

  public static void log(final String tag, final String txt) {
    if (shouldDebug) {
      Log.d(tag, txt);
    }
  }

  public static void log(final String tag, final String txt, final Exception e) {
    if (shouldDebug) {
      Log.d(tag, txt, e);
    }
  }
}
