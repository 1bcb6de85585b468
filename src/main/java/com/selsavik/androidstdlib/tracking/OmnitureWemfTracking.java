/*
 * Builds page-tracking tags and channels that are carried between Intents as the "page track url"
 * and "page track channel" extras, and sends an HTTP GET. createTrackingIntent reads the incoming
 * Intent's extras through getPageTrackingTag and appends the current tag, so tags build up along a
 * chain of Intents. getPageTrackingChannel resolves which channel to report. trackPageView runs
 * trackWemf inside a Task, and trackWemf sends one GET carrying a time-seeded random parameter.
 */
package com.selsavik.androidstdlib.tracking;

import android.app.Application;
import android.content.Intent;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.Task;

import java.io.IOException;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OmnitureWemfTracking {

  private static final String ILLEGAL_ARGUMENT = "Illegal Argument";
  private static final String PAGE_TRACK_URL = "page track url";
  private static final String PAGE_TRACK_CHANNEL = "page track channel";

  /**
   * Returns a new Intent that holds only the tracking extras. If startIntent is null it returns
   * null, after DebugingUtils.debug either rethrows the IllegalArgumentException (when shouldDebug
   * is set) or logs it.
   */
  public static Intent createTrackingIntent(final String trackingTag, final String channel,
      final Intent startIntent) {
    Intent trackingIntent;
    if (startIntent == null) {
      trackingIntent = null;
      DebugingUtils.debug(OmnitureWemfTracking.class.getSimpleName(), ILLEGAL_ARGUMENT,
          new IllegalArgumentException("startIntent is not allowed to be null"));
    } else {
      trackingIntent = new Intent();
      String pageTrackingTag = getPageTrackingTag(startIntent, trackingTag);
      trackingIntent.putExtra(PAGE_TRACK_URL, pageTrackingTag);
      // A non-null channel wins, even an empty one. Otherwise the parent's channel extra is
      // copied, and if that is also absent no channel extra is set.
      if (channel != null) {
        trackingIntent.putExtra(PAGE_TRACK_CHANNEL, channel);
      } else {
        String intentTrackingChannel = startIntent.getStringExtra(PAGE_TRACK_CHANNEL);
        if (intentTrackingChannel != null) {
          trackingIntent.putExtra(PAGE_TRACK_CHANNEL, intentTrackingChannel);
        }
      }
    }
    return trackingIntent;
  }

  /**
   * Falls back to the intent's channel extra, and then to "missing/channel/", only when
   * trackingChannel is null or empty. intent must be non-null on that path, since its extra is
   * read without a check.
   */
  public static String getPageTrackingChannel(final Intent intent, final String trackingChannel) {
    String resultChannel = trackingChannel;
    if (trackingChannel == null || "".equals(trackingChannel)) {
      String intentTrackingChannel = intent.getStringExtra(PAGE_TRACK_CHANNEL);
      if (intentTrackingChannel != null) {
        resultChannel = intentTrackingChannel;
      } else {
        resultChannel = "missing/channel/";
      }
    }
    return resultChannel;
  }

  /**
   * Example: parent extra "sport" and own tag "news" give "sport/news". With no parent extra the
   * result is "/news". A null or empty own tag returns the parent tag unchanged.
   */
  public static String getPageTrackingTag(final Intent startIntent,
      final String ownPageTrackingTag) {
    String pageTrackingTag;
    if (startIntent == null) {
      pageTrackingTag = null;
      DebugingUtils.debug(OmnitureWemfTracking.class.getSimpleName(), ILLEGAL_ARGUMENT,
          new IllegalArgumentException("startIntent is not allowed to be null."));
    } else {
      String parentPageTrackURL = startIntent.getStringExtra(PAGE_TRACK_URL);
      if (parentPageTrackURL == null || "".equals(parentPageTrackURL)) {
        parentPageTrackURL = "";
      }
      String curPageTrackURL = ownPageTrackingTag == null ? "" : ownPageTrackingTag;
      if (ownPageTrackingTag != null && !"".equals(curPageTrackURL)) {
        curPageTrackURL = "/".concat(ownPageTrackingTag);
      }
      pageTrackingTag = parentPageTrackURL + curPageTrackURL;
    }
    return pageTrackingTag;
  }

  /**
   * A new Task is built and executed on each call. Its log line goes through DebugingUtils.e, so
   * it appears only when shouldDebug is set.
   */
  public static void trackPageView(Application app, String url, String channel) {
    Task trackingTask = new Task() {
      @Override
      protected Void doInBackground(Void... params) {
        DebugingUtils.e(getClass().getSimpleName(), "Omniture Tracking is disabled");
        trackWemf();
        return null;
      }
    };
    trackingTask.execute();
  }

  private static void trackWemf() {
    long time = System.currentTimeMillis();
    Random random = new Random(time);
    // The time-seeded random int is widened to double, so it is appended with a ".0" suffix; for
    // example, 42 becomes "42.0".
    double r = random.nextInt();
    HttpGet request = new HttpGet("http://stats.example/cgi-bin/ivw/CP/news-apps/android/sports?r=&d=" + r);
    HttpClient client = new DefaultHttpClient();
    try {
      client.execute(request);
    } catch (ClientProtocolException e) {
    } catch (IOException e) {
    } finally {
      // Running this in finally releases the client's connections whether the request returns or
      // throws.
      client.getConnectionManager().shutdown();
    }
  }
}
