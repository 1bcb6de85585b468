package net.selsavik.android.lib.datadownloading;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.selsavik.android.lib.datadownloading.model.CommunicationEvent;

/**
 * Test helper: an HTTP server on 127.0.0.1 that answers each path as set with {@link #answer} and
 * records every request; and waiting for background work under Robolectric.
 */
public class TestServer implements AutoCloseable {

	public static class Request {
		public String method;
		public String uri;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String header(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
					return entry.getValue().get(0);
				}
			}
			return null;
		}
	}

	private static class Answer {
		int status;
		String[] headers;
		byte[] body;
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	private final HttpServer server;
	/** While set, requests wait for it before they are answered. */
	public volatile CountDownLatch hold;

	public TestServer() throws IOException, InterruptedException {
		// Tasks started before, such as the application's own file cache opening the same cache
		// folder, end first: a cache that opens the folder while a test writes drops the entry.
		CountDownLatch earlierTasks = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(earlierTasks::countDown);
		earlierTasks.await(10, TimeUnit.SECONDS);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Request request = new Request();
				request.method = exchange.getRequestMethod();
				request.uri = exchange.getRequestURI().toString();
				request.headers = exchange.getRequestHeaders();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				exchange.getRequestBody().transferTo(body);
				request.body = body.toByteArray();
				requests.add(request);
				try {
					CountDownLatch latch = hold;
					if (latch != null) {
						latch.await(20, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Answer answer = answers.get(exchange.getRequestURI().getPath());
				if (answer == null) {
					answer = new Answer();
					answer.status = 404;
					answer.headers = new String[0];
					answer.body = new byte[0];
				}
				for (int i = 0; i + 1 < answer.headers.length; i += 2) {
					exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
				}
				exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
				exchange.getResponseBody().write(answer.body);
				exchange.close();
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers requests for path with status, body and header names and values. */
	public void answer(String path, int status, byte[] body, String... headers) {
		Answer answer = new Answer();
		answer.status = status;
		answer.body = body;
		answer.headers = headers;
		answers.put(path, answer);
	}

	public void answer(String path, int status, String body, String... headers) {
		answer(path, status, body.getBytes(), headers);
	}

	public int count(String path) {
		int count = 0;
		for (Request request : requests) {
			if (request.uri.startsWith(path)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the main looper and lets background work go on until the condition holds (10 s). */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** A listener that keeps the events it is told. */
	public static class Events implements FetchDataFinishedListener {
		public final List<CommunicationEvent> events = new CopyOnWriteArrayList<CommunicationEvent>();

		@Override
		public void onFetchDataFinished(CommunicationEvent resultEvent) {
			events.add(resultEvent);
		}

		public CommunicationEvent awaitEvent(int count) throws InterruptedException {
			await(() -> events.size() >= count);
			return events.size() >= count ? events.get(count - 1) : null;
		}
	}
}
