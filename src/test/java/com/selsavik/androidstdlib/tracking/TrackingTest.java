/*
 * Robolectric tests of the tracking helpers: how page tags and channels are chained from screen to
 * screen through intent extras, that a page view hit with no reachable server ends without an
 * uncaught exception on any thread, and that GATracking only logs that it is deactivated.
 */
package com.selsavik.androidstdlib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.Task;

import java.util.concurrent.atomic.AtomicBoolean;

import net.selsavik.android.lib.datadownloading.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Test
	public void pageTagsAndChannelsAreCarriedToTheNextScreen() {
		// Each createTrackingIntent appends its own tag to the one carried by the given intent,
		// giving /home and then /home/article, and getPageTrackingTag can add one more part.
		Intent home = OmnitureWemfTracking.createTrackingIntent("home", "news", new Intent());
		assertEquals("/home", OmnitureWemfTracking.getPageTrackingTag(home, ""));
		Intent article = OmnitureWemfTracking.createTrackingIntent("article", null, home);
		assertEquals("/home/article", OmnitureWemfTracking.getPageTrackingTag(article, ""));
		assertEquals("/home/article/comments", OmnitureWemfTracking.getPageTrackingTag(article, "comments"));
		// A null channel inherits news from the parent intent, while a channel passed explicitly
		// wins.
		assertEquals("news", OmnitureWemfTracking.getPageTrackingChannel(article, null));
		assertEquals("sport", OmnitureWemfTracking.getPageTrackingChannel(article, "sport"));
		// With no carried channel and an empty one given, the fallback text missing/channel/ is
		// returned.
		assertEquals("missing/channel/", OmnitureWemfTracking.getPageTrackingChannel(new Intent(), ""));
		assertEquals("sport", OmnitureWemfTracking.createTrackingIntent("live", "sport", article).getStringExtra("page track channel"));
		// A null parent intent gives null rather than a new intent.
		assertNull(OmnitureWemfTracking.createTrackingIntent("home", "news", null));
	}

	@Test
	public void aMissingOwnTagKeepsTheParentTag() {
		// A null own tag keeps the carried /shop and adds no trailing slash.
		Intent shop = OmnitureWemfTracking.createTrackingIntent("shop", null, new Intent());
		assertEquals("/shop", OmnitureWemfTracking.getPageTrackingTag(shop, null));
	}

	@Test
	public void trackPageViewReturnsQuietlyWhenTheServerCannotBeReached() throws Exception {
		final AtomicBoolean failed = new AtomicBoolean();
		// Replacing the default handler catches an exception thrown on any background thread;
		// finally restores the old one so later tests are unaffected.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.set(true));
		try {
			OmnitureWemfTracking.trackPageView(RuntimeEnvironment.getApplication(), "/home", "news");
			// Tasks run one after another, so this one ends after the hit.
			final AtomicBoolean done = new AtomicBoolean();
			new Task() {
				@Override
				protected Void doInBackground(Void... params) {
					done.set(true);
					return null;
				}
			}.execute();
			// The wait's result is asserted, so a timeout fails the test instead of passing
			// silently.
			assertTrue(TestServer.await(done::get));
			assertFalse(failed.get());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void googleAnalyticsOnlyLogsThatItIsOff() {
		// The static debug flag outlives this test, so it is switched off again in finally.
		DebugingUtils.shouldDebug = true;
		try {
			Application app = RuntimeEnvironment.getApplication();
			GATracking.trackPageView("/home", app, "UA-1");
			assertEquals("Google Analytics tracking is deactivated", ShadowLog.getLogsForTag("GATracking").get(0).msg);
		} finally {
			DebugingUtils.shouldDebug = false;
		}
	}
}
