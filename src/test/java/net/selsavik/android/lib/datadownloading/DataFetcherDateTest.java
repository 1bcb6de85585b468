/*
 * Checks the fetcher's time-based rules against a local TestServer by setting FakeDate before each
 * step: how long a failed URL is held back, and how long a downloaded image stays on disk. Each
 * loop pairs a moment with the request count the server must have seen by then, so a failing
 * assertion names the moment that broke.
 */
package net.selsavik.android.lib.datadownloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import de.weldenex.journeyman.adventcalendar.FakeDate;

import net.selsavik.android.lib.datadownloading.DataFetcherTest.News;
import net.selsavik.android.lib.datadownloading.TestServer.Events;
import net.selsavik.android.lib.datadownloading.core.KwNetworkApp;
import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCache;
import net.selsavik.android.lib.datadownloading.imagedownloading.ImageCacheTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under libfaketime (surefire execution at-fixed-dates): the rules that wait for time.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFetcherDateTest {

	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void backOffOfAFailedUrlDoublesOnEachFailure() throws Exception {
		FakeDate.set("2026-12-05 12:00:00");
		DataFetcher fetcher = new DefaultDataFetcherFactory(RuntimeEnvironment.getApplication(), server.url("/")).createFetcher();
		String url = fetcher.generateUrl("missing.json");
		Events listener = new Events();
		// After the 12:00 failure, 12:01 is held back but 12:03 goes out. After the 12:03 failure,
		// 12:06 (three minutes on) is held back and 12:08 (five minutes on) goes out. With a
		// doubling wait w, these counts only fit a first wait of roughly 1.5 to 2.5 minutes.
		String[] times = { "12:00", "12:01", "12:03", "12:06", "12:08" };
		int[] requests = { 1, 1, 2, 2, 3 };
		for (int i = 0; i < times.length; i++) {
			FakeDate.set("2026-12-05 " + times[i] + ":00");
			fetcher.fetchData(url, listener, News.class);
			// A held-back call still reports 404, so the listener gets one event per call and
			// event i + 1 belongs to this pass.
			assertEquals(404, listener.awaitEvent(i + 1).getStatus());
			assertEquals("at " + times[i], requests[i], server.count("/missing.json"));
		}
		fetcher.shutDown();
	}

	@Test
	public void imagesAreKeptThirtyDays() throws Exception {
		KwNetworkApp app = (KwNetworkApp) RuntimeEnvironment.getApplication();
		server.answer("/thumb.png", 200, ImageCacheTest.png(20, 20), "Content-Type", "image/png");
		String url = server.url("/thumb.png");
		// There is no request on day 19 (Nov 20) but one on day 34 (Dec 5). Each pass builds a
		// fresh ImageCache with an empty memory, so the count shows when the disk copy stops being
		// used.
		String[] dates = { "2026-11-01", "2026-11-20", "2026-12-05" };
		int[] requests = { 1, 1, 2 };
		for (int i = 0; i < dates.length; i++) {
			FakeDate.set(dates[i] + " 12:00:00");
			ImageCache cache = new ImageCache(app);
			cache.fetchImage(url, app, new Handler(Looper.getMainLooper()));
			assertTrue(TestServer.await(() -> cache.containsImage(url)));
			assertEquals("on " + dates[i], requests[i], server.count("/thumb.png"));
		}
	}
}
