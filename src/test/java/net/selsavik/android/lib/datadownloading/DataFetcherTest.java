/*
 * Exercises DataFetcher end to end against a local TestServer under Robolectric: URL building,
 * JSON and XML parsing, the memory and file caches, error answers with their back-off, joined and
 * queued requests, and connectivity handling. Each test drives fetchData or getData, waits on an
 * Events listener whose events pile up across calls, and checks both the parsed result and the
 * requests the server recorded. setUp builds a fresh server and default fetcher for every test,
 * and tearDown shuts both down. The News class is reused by the other test classes of this
 * package.
 */
package net.selsavik.android.lib.datadownloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.selsavik.android.lib.datadownloading.TestServer.Events;
import net.selsavik.android.lib.datadownloading.cache.FileCache;
import net.selsavik.android.lib.datadownloading.downloader.UrlConnectionDownloader;
import net.selsavik.android.lib.datadownloading.model.ApiAnswer;
import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;
import net.selsavik.android.lib.datadownloading.model.DownloadResult;
import net.selsavik.android.lib.datadownloading.parser.JackssonParser;
import net.selsavik.android.lib.datadownloading.parser.KwDataParser;

import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest {

	/**
	 * JSON target shared with the other test classes of this package.
	 */
	public static class News {
		public String title;
		public int id;
	}

	/**
	 * Simple XML mapping: the root element must be named news and hold a title element.
	 */
	@Root(name = "news")
	public static class XmlNews {
		@Element
		public String title;
	}

	private Application app;
	private TestServer server;
	private DataFetcher fetcher;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TestServer();
		// Default fetcher rooted at the server. Tests that need other settings replace this field,
		// and tearDown shuts down whatever it holds at the end.
		fetcher = new DefaultDataFetcherFactory(app, server.url("/")).createFetcher();
	}

	@After
	public void tearDown() {
		fetcher.shutDown();
		server.close();
	}

	/**
	 * Makes the Robolectric connectivity shadow report one active network of the given type,
	 * either connected or disconnected, for the Wi-Fi-only and offline tests.
	 */
	private void setNetwork(int type, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
	}

	@Test
	public void getJsonIntoClassAndTypeReferenceWithGeneratedUrl() throws Exception {
		DefaultDataFetcherFactory factory = new DefaultDataFetcherFactory(app, server.url("/"));
		// The API identifier goes between the base URL and the path, giving /v1/news.json.
		factory.setApiIdentifier("v1/");
		fetcher = factory.createFetcher();
		fetcher.addStandardParameter("lang", "de");
		server.answer("/v1/news.json", 200, "{\"title\":\"Penguins\",\"id\":7}", "Content-Type", "application/json");
		server.answer("/v1/list.json", 200, "[{\"title\":\"a\"},{\"title\":\"b\"}]", "Content-Type", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("page", "2");
		String url = fetcher.generateUrl("news.json", params);
		// Call parameters come first, then standard parameters: page=2 before lang=de.
		assertEquals(server.url("/v1/news.json?page=2&lang=de"), url);
		// A query already written in the path is kept in front of both.
		assertEquals(server.url("/v1/news.json?subpage=1&page=2&lang=de"), fetcher.generateUrl("news.json?subpage=1", params));
		// A copy of parameters built from the relative path must regenerate exactly the URL that
		// fetchData uses.
		DownloadParameters copy = new DownloadParameters(DownloadParameters.createDownloadParams(fetcher, "news.json", null, News.class, params, 0));
		copy.generateUrl(fetcher);
		assertEquals(url, copy.getUrl());

		Events listener = new Events();
		fetcher.fetchData(url, listener, News.class);
		CommunicationEvent event = listener.awaitEvent(1);
		assertTrue(CommunicationEvent.isUsable(event, News.class));
		assertEquals("Penguins", ((News) event.getResult()).title);
		// The server sees the full query, so the generated URL is sent as built.
		assertEquals("/v1/news.json?page=2&lang=de", server.requests.get(0).uri);

		// A TypeReference carries the generic List<News> type to the parser, and each element
		// comes back as News.
		fetcher.fetchData(fetcher.generateUrl("list.json"), listener, new TypeReference<List<News>>() {});
		List<?> list = (List<?>) listener.awaitEvent(2).getResult();
		assertEquals("b", ((News) list.get(1)).title);
	}

	/**
	 * The parser is chosen per answer. A .xml path, a .cxml path even with text/plain, and a path
	 * without extension served as CONTENT_TYPE_CXML all go through the XML mapping, while /item
	 * with application/json is parsed as JSON.
	 */
	@Test
	public void getXmlByExtensionOrContentType() throws Exception {
		server.answer("/news.xml", 200, "<news><title>Ice</title></news>", "Content-Type", "text/xml");
		server.answer("/news.cxml", 200, "<news><title>Snow</title></news>", "Content-Type", "text/plain");
		server.answer("/news", 200, "<news><title>Floe</title></news>", "Content-Type", DefaultDataFetcherFactory.CONTENT_TYPE_CXML);
		server.answer("/item", 200, "{\"title\":\"Berg\"}", "Content-Type", "application/json");
		Events listener = new Events();
		fetcher.fetchData(fetcher.generateUrl("news.xml"), listener, XmlNews.class);
		assertEquals("Ice", ((XmlNews) listener.awaitEvent(1).getResult()).title);
		fetcher.fetchData(fetcher.generateUrl("news.cxml"), listener, XmlNews.class);
		assertEquals("Snow", ((XmlNews) listener.awaitEvent(2).getResult()).title);
		fetcher.fetchData(fetcher.generateUrl("news"), listener, XmlNews.class);
		assertEquals("Floe", ((XmlNews) listener.awaitEvent(3).getResult()).title);
		fetcher.fetchData(fetcher.generateUrl("item"), listener, News.class);
		assertEquals("Berg", ((News) listener.awaitEvent(4).getResult()).title);
	}

	@Test
	public void memoryCacheAnswersWithinItsInterval() throws Exception {
		server.answer("/news.json", 200, "{\"title\":\"Penguins\"}");
		Events listener = new Events();
		fetcher.fetchData(fetcher.generateUrl("news.json"), listener, News.class);
		CommunicationEvent first = listener.awaitEvent(1);
		fetcher.fetchData(fetcher.generateUrl("news.json"), listener, News.class);
		// The same object, not just equal content, and no second server hit: the answer came from
		// the memory cache.
		assertTrue(listener.awaitEvent(2) == first);
		assertEquals(1, server.count("/news.json"));
	}

	@Test
	public void fileCacheUsesValidatorsExpiresAndOfflineCopy() throws Exception {
		// fresh.json expires far in the future; old.json has already expired and carries both
		// validators, so the two take different file-cache paths.
		server.answer("/fresh.json", 200, "{\"title\":\"fresh\"}", "Expires", "Thu, 01 Jan 2099 00:00:00 GMT");
		server.answer("/old.json", 200, "{\"title\":\"old\"}", "Expires", "Thu, 01 Jan 2004 00:00:00 GMT", "ETag", "\"v1\"",
				"Last-Modified", "Wed, 31 Dec 2003 00:00:00 GMT");
		Events listener = new Events();
		fetcher.fetchData(fetcher.generateUrl("fresh.json"), listener, News.class);
		fetcher.fetchData(fetcher.generateUrl("old.json"), listener, News.class);
		// Event 2 arriving means both first downloads have finished before the caches are tested.
		assertNotNull(listener.awaitEvent(2));

		// Not expired: the file answers, with 304, and nothing is requested.
		fetcher.getMemoryCache().clear();
		fetcher.fetchData(fetcher.generateUrl("fresh.json"), listener, News.class);
		CommunicationEvent fromFile = listener.awaitEvent(3);
		// CACHED marks an answer served from the file without asking the server.
		assertEquals(CommunicationEvent.CACHED, fromFile.getStatus());
		assertEquals("fresh", ((News) fromFile.getResult()).title);
		assertEquals(1, server.count("/fresh.json"));

		// Expired: a conditional request; its 304 is answered from the file.
		server.answer("/old.json", 304, new byte[0]);
		fetcher.getMemoryCache().clear();
		fetcher.fetchData(fetcher.generateUrl("old.json"), listener, News.class);
		CommunicationEvent revalidated = listener.awaitEvent(4);
		assertEquals("old", ((News) revalidated.getResult()).title);
		assertEquals(2, server.count("/old.json"));
		// The validators stored from the first answer are sent back: the ETag as If-None-Match and
		// Last-Modified as If-Modified-Since.
		assertEquals("\"v1\"", server.requests.get(server.requests.size() - 1).header("If-None-Match"));
		assertEquals("Wed, 31 Dec 2003 00:00:00 GMT", server.requests.get(server.requests.size() - 1).header("If-Modified-Since"));

		// Offline: the expired copy is used, synchronously through getData too.
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		fetcher.getMemoryCache().clear();
		// getData returns the DownloadResult to the caller directly, and the request count staying
		// at 2 shows nothing was sent.
		DownloadResult offline = fetcher.getData(DownloadParameters.createDownloadParams(fetcher, fetcher.generateUrl("old.json"), null, News.class, 0));
		assertEquals("old", ((News) offline.getResultEvent().getResult()).title);
		assertEquals(2, server.count("/old.json"));
	}

	@Test
	public void errorBodyIsParsedAndFailedUrlWaitsForItsBackOff() throws Exception {
		server.answer("/missing.json", 404, "{\"_id\":\"E42\",\"message\":\"No such news\",\"validations\":[{\"field\":\"id\"}]}",
				"Content-Type", "application/json");
		Events listener = new Events();
		String url = fetcher.generateUrl("missing.json");
		fetcher.fetchData(url, listener, News.class);
		CommunicationEvent error = listener.awaitEvent(1);
		assertEquals(404, error.getStatus());
		// The 404 body is parsed as ApiAnswer rather than News, so the error's message reaches the
		// listener.
		assertEquals("No such news", ((ApiAnswer) error.getResult()).getMessage());

		// Held back: the stored answer, no request.
		fetcher.fetchData(url, listener, News.class);
		assertEquals(404, listener.awaitEvent(2).getStatus());
		assertEquals(1, server.count("/missing.json"));

		// Unless the parameters ignore failed downloads.
		DownloadParameters ignoring = DownloadParameters.createDownloadParams(fetcher, url, listener, News.class, 0);
		ignoring.addParameter(DataFetcher.IGNORE_FAILED_DOWNLOADS_KEY, true);
		fetcher.fetchData(ignoring);
		// The result is not checked; only the second server hit matters.
		listener.awaitEvent(3);
		assertEquals(2, server.count("/missing.json"));

		// Regained connectivity clears the failures.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		// The broadcast receiver runs on the main looper, so the looper must be idled before the
		// next fetch, or the URL would still be held back.
		shadowOf(Looper.getMainLooper()).idle();
		fetcher.fetchData(url, listener, News.class);
		listener.awaitEvent(4);
		assertEquals(3, server.count("/missing.json"));
	}

	@Test
	public void anActivityAsContextGetsTheLanguageHeaderAndTheConnectivityReceiver() throws Exception {
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Counts the application's receivers for the connectivity broadcast, so the check below
		// can see exactly one more once an Activity is given as context.
		int receivers = shadowOf(app).getReceiversForIntent(connectivity).size();
		// A fetcher built by hand needs a context, a base URL and a downloader before it can
		// fetch; this one uses the URL-connection downloader.
		DataFetcher plain = new DataFetcher();
		plain.setContext(Robolectric.buildActivity(Activity.class).get());
		assertEquals(receivers + 1, shadowOf(app).getReceiversForIntent(connectivity).size());
		plain.setBaseUrl(server.url("/"));
		plain.addDataDownloader(new UrlConnectionDownloader.Builder());
		plain.fetchData(plain.generateUrl("news.json"), new Events(), News.class);
		// No result is awaited; the recorded request is enough to read its headers.
		assertTrue(TestServer.await(() -> server.requests.size() == 1));
		assertNotNull(server.requests.get(0).header("Accept-Language"));
	}

	@Test
	public void identicalRequestsAreJoinedAndRequestsPastTheLimitWait() throws Exception {
		server.answer("/news.json", 200, "{\"title\":\"Penguins\"}");
		Events first = new Events();
		Events second = new Events();
		fetcher.fetchData(fetcher.generateUrl("news.json"), first, News.class);
		fetcher.fetchData(fetcher.generateUrl("news.json"), second, News.class);
		assertEquals("Penguins", ((News) first.awaitEvent(1).getResult()).title);
		assertEquals("Penguins", ((News) second.awaitEvent(1).getResult()).title);
		// Two listeners on the same URL share one download.
		assertEquals(1, server.count("/news.json"));

		// While hold is set, every request the server receives waits on the latch, so downloads
		// pile up in flight.
		server.hold = new CountDownLatch(1);
		Events all = new Events();
		for (int i = 1; i <= 27; i++) {
			server.answer("/n" + i + ".json", 200, "{\"id\":" + i + "}");
			fetcher.fetchData(fetcher.generateUrl("n" + i + ".json"), all, News.class);
		}
		// The earlier news.json request is in the list too, so at least 20 of the new ones have
		// reached the server.
		TestServer.await(() -> server.requests.size() >= 21);
		// This pause gives any further admitted request time to arrive. The 27th still not
		// appearing shows it waits for a free place.
		Thread.sleep(300);
		assertEquals(0, server.count("/n27.json"));
		// Releasing the latch lets held requests finish; a counted-down latch stays open, so later
		// requests pass straight through.
		server.hold.countDown();
		TestServer.await(() -> all.events.size() == 27);
		assertEquals(27, all.events.size());
		// All 27 listeners are answered, and the queued URL is then fetched exactly once.
		assertEquals(1, server.count("/n27.json"));
	}

	@Test
	public void fetchDataIfOnWifiDropsTheRequestOffWifi() throws Exception {
		server.answer("/news.json", 200, "{\"title\":\"Penguins\"}");
		Events listener = new Events();
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		fetcher.fetchDataIfOnWifi(DownloadParameters.createDownloadParams(fetcher, fetcher.generateUrl("news.json"), listener, News.class, 0));
		// Idling the main looper gives any posted result a chance to arrive; none does, because
		// off Wi-Fi the request is dropped.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listener.events.isEmpty());
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		fetcher.fetchDataIfOnWifi(DownloadParameters.createDownloadParams(fetcher, fetcher.generateUrl("news.json"), listener, News.class, 0));
		assertEquals("Penguins", ((News) listener.awaitEvent(1).getResult()).title);
	}

	@Test
	public void lowMemoryEmptiesTheMemoryCacheAndShutDownClosesTheFileCache() throws Exception {
		server.answer("/news.json", 200, "{\"title\":\"Penguins\"}");
		Events listener = new Events();
		fetcher.fetchData(fetcher.generateUrl("news.json"), listener, News.class);
		CommunicationEvent first = listener.awaitEvent(1);
		// Low memory empties the memory cache, so the next answer is a different event read from
		// the file.
		fetcher.onLowMemory();
		fetcher.fetchData(fetcher.generateUrl("news.json"), listener, News.class);
		CommunicationEvent fromFile = listener.awaitEvent(2);
		assertFalse(fromFile == first);
		assertEquals(CommunicationEvent.CACHED, fromFile.getStatus());

		// After shutDown the external cache reports unavailable, yet the fetcher still answers
		// this URL without a new request.
		fetcher.shutDown();
		assertFalse(fetcher.getFileCache().isExternalCacheAvail());
		fetcher.getMemoryCache().clear();
		fetcher.fetchData(fetcher.generateUrl("news.json"), listener, News.class);
		assertEquals("Penguins", ((News) listener.awaitEvent(3).getResult()).title);
		assertEquals(1, server.count("/news.json"));

		// Only with both caches cleared does the server get a second request and the status become
		// STATUS_OK.
		fetcher.getFileCache().clear();
		fetcher.getMemoryCache().clear();
		fetcher.fetchData(fetcher.generateUrl("news.json"), listener, News.class);
		assertEquals(CommunicationEvent.STATUS_OK, listener.awaitEvent(4).getStatus());
		assertEquals(2, server.count("/news.json"));
	}

	@Test
	public void lowMemoryWhileABodyIsWrittenKeepsTheFileCacheEntry() throws Exception {
		final FileCache cache = fetcher.getFileCache();
		DownloadParameters params = DownloadParameters.createDownloadParams(fetcher, fetcher.generateUrl("news.json"), new Events(), News.class, 0);
		params.setContext(app);
		// Every read of this body calls onLowMemory on the cache while the body is being written.
		InputStream body = new ByteArrayInputStream("{\"title\":\"Penguins\"}".getBytes()) {
			@Override
			public synchronized int read(byte[] buffer, int offset, int length) {
				cache.onLowMemory();
				return super.read(buffer, offset, length);
			}
		};
		cache.writeResponseStream(new DownloadResult(params), body);
		// The entry survives the low-memory call made mid-write.
		assertNotNull(cache.getCachedFileStream(params));
	}

	@Test
	public void fileCacheTakesAKeyAgainAfterAFailedWriteAndParsesItsOwnEntry() throws Exception {
		FileCache cache = fetcher.getFileCache();
		DownloadParameters params = DownloadParameters.createDownloadParams(fetcher, fetcher.generateUrl("news.json"), null, News.class, 0);
		params.setContext(app);
		// The file cache parses with the parsers on the parameters, so a JSON parser for .json is
		// given here.
		params.addParsers(new LinkedHashMap<String, KwDataParser>(Map.of(".json", new JackssonParser())));
		// A body that fails on its first read makes writeResponseStream throw.
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		assertThrows(IOException.class, () -> cache.writeResponseStream(new DownloadResult(params), broken));
		// A second write for the same key must succeed after the failed one.
		cache.writeResponseStream(new DownloadResult(params), new ByteArrayInputStream("{\"title\":\"Penguins\"}".getBytes()));
		assertEquals("Penguins", ((News) cache.getFromCache(params).getResultEvent().getResult()).title);
	}
}
