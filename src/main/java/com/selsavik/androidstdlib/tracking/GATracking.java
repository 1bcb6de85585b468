/*
 * Stub for page-view tracking: trackPageView only reports through DebugingUtils.e that tracking is
 * deactivated, which prints only when shouldDebug is set.
 */
package com.selsavik.androidstdlib.tracking;

import android.content.Context;

import com.selsavik.androidstdlib.utils.DebugingUtils;

public class GATracking {

  public static void trackPageView(String pageURL, Context activity, String accountId) {
    DebugingUtils.e(GATracking.class.getSimpleName(), "Google Analytics tracking is deactivated");
  }

  private static void initTracker(Context activity, String accountId) {
  }
}
