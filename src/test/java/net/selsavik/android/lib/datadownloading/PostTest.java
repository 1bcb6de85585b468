/*
 * Checks how form values given to createPostParams turn into POST requests. A form of strings is
 * sent URL-encoded, while a File or a file Uri makes it multipart, even beside a list value. The
 * post helper sends a form to post.json and returns the request the server recorded, so each test
 * can inspect method, headers and body bytes. Further tests cover the upload progress listener, an
 * answer without a body, and a 307 redirect.
 */
package net.selsavik.android.lib.datadownloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.selsavik.android.lib.datadownloading.DataFetcherTest.News;
import net.selsavik.android.lib.datadownloading.TestServer.Events;
import net.selsavik.android.lib.datadownloading.TestServer.Request;
import net.selsavik.android.lib.datadownloading.downloader.KwMultiPartEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

	private Application app;
	private TestServer server;
	private DataFetcher fetcher;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TestServer();
		// This is the default target for every test, and its body lets post() confirm the answer
		// was parsed.
		server.answer("/post.json", 200, "{\"title\":\"stored\"}");
		fetcher = new DefaultDataFetcherFactory(app, server.url("/")).createFetcher();
	}

	@After
	public void tearDown() {
		fetcher.shutDown();
		server.close();
	}

	/**
	 * Waits for the parsed answer before reading the last recorded request, so that request is
	 * already in the list.
	 */
	private Request post(Map<String, Object> form) throws Exception {
		Events listener = new Events();
		fetcher.fetchData(DownloadParameters.createPostParams(fetcher, fetcher.generateUrl("post.json"), listener, News.class, form));
		assertEquals("stored", ((News) listener.awaitEvent(1).getResult()).title);
		return server.requests.get(server.requests.size() - 1);
	}

	/**
	 * Both files are written in the app cache folder. One is given as a File and one as a file
	 * Uri, beside a plain string field.
	 */
	private Map<String, Object> multipartForm() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.png");
		Files.write(photo.toPath(), "PHOTO-BYTES".getBytes());
		File clip = new File(app.getCacheDir(), "clip.txt");
		Files.write(clip.toPath(), "CLIP-BYTES".getBytes());
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("name", "pingu");
		form.put("photo", photo);
		form.put("clip", Uri.fromFile(clip));
		return form;
	}

	/**
	 * Checks the multipart boundary header and that each part is present: the string field by
	 * name, and both files by file name and content.
	 */
	private static void assertMultipart(Request request) {
		String body = new String(request.body);
		assertEquals("POST", request.method);
		assertTrue(request.header("Content-Type"), request.header("Content-Type").startsWith("multipart/form-data; boundary="));
		assertTrue(body, body.contains("name=\"name\"") && body.contains("pingu"));
		assertTrue(body, body.contains("filename=\"photo.png\"") && body.contains("PHOTO-BYTES"));
		assertTrue(body, body.contains("filename=\"clip.txt\"") && body.contains("CLIP-BYTES"));
	}

	@Test
	public void stringValuesArePostedUrlEncoded() throws Exception {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("name", "pingu");
		form.put("age", "3");
		Request request = post(form);
		assertEquals("POST", request.method);
		// Strings alone are sent as a URL-encoded form rather than multipart.
		assertTrue(request.header("Content-Type").startsWith("application/x-www-form-urlencoded"));
		String body = new String(request.body);
		assertTrue(body, body.contains("name=pingu") && body.contains("age=3"));
	}

	@Test
	public void filesAndUrisArePostedAsMultipart() throws Exception {
		assertMultipart(post(multipartForm()));
	}

	@Test
	public void aFileAfterAListIsStillPostedAsMultipart() throws Exception {
		Map<String, Object> form = multipartForm();
		// A list value in the same form must not stop the files from going out as multipart.
		form.put("a", List.of("1", "2"));
		assertMultipart(post(form));
	}

	@Test
	public void progressListenerIsToldTheBytesSent() throws Exception {
		final AtomicLong sent = new AtomicLong();
		Map<String, Object> form = multipartForm();
		// The listener travels inside the form under PROGRESS_LISTENER_KEY.
		form.put(DownloadParameters.PROGRESS_LISTENER_KEY, new KwMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(long bytes) {
				sent.set(bytes);
			}
		});
		Request request = post(form);
		assertMultipart(request);
		// The last reported count equals the body length the server received, so the listener is
		// told the full multipart size.
		assertEquals(request.body.length, sent.get());
	}

	@Test
	public void anAnswerWithoutBodyKeepsItsStatus() throws Exception {
		// TestServer sends an empty body with length -1, which HttpServer treats as no response
		// body at all.
		server.answer("/empty.json", 204, new byte[0]);
		Map<String, Object> form = new HashMap<String, Object>();
		// The form holds only the progress listener, and the 204 must still reach the listener as
		// its status.
		form.put(DownloadParameters.PROGRESS_LISTENER_KEY, (KwMultiPartEntity.ProgressListener) bytes -> {});
		Events listener = new Events();
		fetcher.fetchData(DownloadParameters.createPostParams(fetcher, fetcher.generateUrl("empty.json"), listener, News.class, form));
		assertEquals(204, listener.awaitEvent(1).getStatus());
	}

	@Test
	public void temporaryRedirectIsFollowed() throws Exception {
		// The redirect points at the post.json answer, so the stored title shows the redirect was
		// followed.
		server.answer("/moved.json", 307, new byte[0], "Location", server.url("/post.json"));
		Events listener = new Events();
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("name", "pingu");
		fetcher.fetchData(DownloadParameters.createPostParams(fetcher, fetcher.generateUrl("moved.json"), listener, News.class, form));
		assertEquals("stored", ((News) listener.awaitEvent(1).getResult()).title);
		assertEquals(1, server.count("/post.json"));
		// The second recorded request, the one to post.json, carries the form again.
		assertTrue(new String(server.requests.get(1).body).contains("name=pingu"));

		// Without a Location the URL stays the task's own.
		server.answer("/lost.json", 307, new byte[0]);
		DownloadParameters lost = DownloadParameters.createDownloadParams(fetcher, fetcher.generateUrl("lost.json"), null, News.class, 0);
		// getData meets a 307 without Location, and the parameters keep the URL they were made
		// with.
		fetcher.getData(lost);
		assertEquals(fetcher.generateUrl("lost.json"), lost.getUrl());
	}
}
