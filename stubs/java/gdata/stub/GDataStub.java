/*
 * Stand-in for YouTube's GData API server, which can't be reached from here: a small working
 * replacement that answers the requests YouTubeController makes, in JSON-C, from the catalogue
 * videos.tsv beside it (search by words, search by video id, most viewed music), and serves each
 * video's thumbnail as a solid-colour PNG. While it runs, a ProxySelector sends the requests for
 * gdata.youtube.com and i.ytimg.com to it: plain HTTP as absolute-form GETs, HTTPS through
 * CONNECT, answered with the self-signed certificate the build makes (gdata.stub.keystore), which
 * HttpsURLConnection's default socket factory then trusts. Everything else stays direct.
 */
package gdata.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jackson.map.ObjectMapper;

public class GDataStub implements Closeable {

	public static final String GDATA_HOST = "gdata.youtube.com";
	public static final String THUMBNAIL_HOST = "i.ytimg.com";
	public static final String KEYSTORE_PROPERTY = "gdata.stub.keystore";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	private static final Pattern THUMBNAIL_PATH = Pattern.compile("/vi/([^/]+)/default\\.png");

	private static class Video {
		String id;
		String title;
		String category;
		long views;
	}

	private final List<Video> catalogue = new ArrayList<Video>();
	private final ServerSocket serverSocket;
	private final SSLContext serverContext;
	private final ProxySelector previousSelector = ProxySelector.getDefault();
	private final SSLSocketFactory previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	/**
	 * Starts the stub on a free loopback port and routes the YouTube hosts to it.
	 */
	public static GDataStub start() throws Exception {
		return new GDataStub();
	}

	private GDataStub() throws Exception {
		loadCatalogue();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY))) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		trustCertificate(keyStore.getCertificate(keyStore.aliases().nextElement()));

		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final SocketAddress address = serverSocket.getLocalSocketAddress();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String host = uri.getHost();
				if (GDATA_HOST.equalsIgnoreCase(host) || THUMBNAIL_HOST.equalsIgnoreCase(host)) {
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
				}
				return previousSelector != null ? previousSelector.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});

		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptConnections();
			}
		}, "gdata-stub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		ProxySelector.setDefault(previousSelector);
		HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory);
		serverSocket.close();
	}

	/** The JDK's trusted certificates plus the stub's own. */
	private static void trustCertificate(Certificate certificate) throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
			trusted.load(in, null);
		}
		trusted.setCertificateEntry("gdata-stub", certificate);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
	}

	private void loadCatalogue() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				GDataStub.class.getResourceAsStream("videos.tsv"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] fields = line.split("\t");
				Video video = new Video();
				video.id = fields[0];
				video.title = fields[1];
				video.category = fields[2];
				video.views = Long.parseLong(fields[3]);
				catalogue.add(video);
			}
		}
	}

	private void acceptConnections() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, "gdata-stub-connection");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String[] requestLine = readHead(in).split(" ");
			if ("CONNECT".equals(requestLine[0])) {
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				String host = requestLine[1].split(":")[0];
				SSLSocket tunnel = (SSLSocket) serverContext.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
				tunnel.setUseClientMode(false);
				String[] tunnelled = readHead(tunnel.getInputStream()).split(" ");
				answer(URI.create("https://" + host + tunnelled[1]), tunnel.getOutputStream());
				tunnel.close();
			} else {
				answer(URI.create(requestLine[1]), socket.getOutputStream());
			}
		} catch (Exception e) {
			// the client went away or sent no HTTP
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Reads the request line and headers, byte by byte so nothing past them is taken. */
	private static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
				break;
			}
		}
		return head.toString().split("\r\n")[0];
	}

	private void answer(URI uri, OutputStream out) throws IOException {
		Map<String, String> query = parseQuery(uri.getRawQuery());
		// Of the paging parameters only max-results is read. start-index is ignored, so each
		// answer begins with the first match, and no upper limit is applied, whereas the GData API
		// refused values above 50.
		int maxResults = query.containsKey("max-results") ? Integer.parseInt(query.get("max-results")) : 25;
		String path = uri.getPath();
		Matcher thumbnail = THUMBNAIL_PATH.matcher(path);
		if (GDATA_HOST.equalsIgnoreCase(uri.getHost()) && "/feeds/mobile/videos".equals(path)) {
			respond(out, 200, "application/json; charset=UTF-8", feed(search(query.get("q")), maxResults));
		} else if (GDATA_HOST.equalsIgnoreCase(uri.getHost()) && "/feeds/mobile/standardfeeds/most_viewed/-/Music".equals(path)) {
			respond(out, 200, "application/json; charset=UTF-8", feed(mostViewed("Music"), maxResults));
		} else if (THUMBNAIL_HOST.equalsIgnoreCase(uri.getHost()) && thumbnail.matches()) {
			respond(out, 200, "image/png", thumbnail(thumbnail.group(1)));
		} else {
			// Every other path gets a 404 here, including the other standard feeds and
			// single-video entries that the real GData service answered.
			respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	/** A video id finds that video; other text finds the videos whose titles hold all its words. */
	private List<Video> search(String text) {
		List<Video> found = new ArrayList<Video>();
		if (text == null || text.trim().isEmpty()) {
			return found;
		}
		// Unlike YouTube's search, which ranked results by relevance and looked beyond titles, an
		// id match returns that one video alone. Otherwise results keep the catalogue's order.
		for (Video video : catalogue) {
			if (video.id.equalsIgnoreCase(text.trim())) {
				found.add(video);
				return found;
			}
		}
		for (Video video : catalogue) {
			boolean matches = true;
			for (String word : text.toLowerCase().trim().split("\\s+")) {
				matches &= video.title.toLowerCase().contains(word);
			}
			if (matches) {
				found.add(video);
			}
		}
		return found;
	}

	private List<Video> mostViewed(String category) {
		List<Video> found = new ArrayList<Video>();
		for (Video video : catalogue) {
			if (video.category.equals(category)) {
				found.add(video);
			}
		}
		Collections.sort(found, new Comparator<Video>() {
			@Override
			public int compare(Video a, Video b) {
				return Long.compare(b.views, a.views);
			}
		});
		return found;
	}

	private static byte[] feed(List<Video> videos, int maxResults) throws IOException {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Video video : videos.subList(0, Math.min(maxResults, videos.size()))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", video.id);
			item.put("title", video.title);
			item.put("category", video.category);
			item.put("viewCount", video.views);
			item.put("thumbnail", Collections.singletonMap("sqDefault", "http://" + THUMBNAIL_HOST + "/vi/" + video.id + "/default.png"));
			item.put("content", Collections.singletonMap("6", "rtsp://v1.cache.youtube.com/" + video.id + "/0/0/0/video.3gp"));
			items.add(item);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		// The data object has no startIndex field, and each item carries only these six fields. A
		// real JSON-C video entry also held others, such as duration and uploader.
		data.put("totalItems", videos.size());
		data.put("itemsPerPage", maxResults);
		if (!items.isEmpty()) {
			data.put("items", items);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("apiVersion", "2.1");
		answer.put("data", data);
		return new ObjectMapper().writeValueAsBytes(answer);
	}

	/** A 120 x 90 image in one colour that the video's id chooses. */
	private static byte[] thumbnail(String id) throws IOException {
		BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((Math.abs(id.hashCode()) % 360) / 360f, 0.6f, 0.85f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void respond(OutputStream out, int status, String contentType, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + contentType
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}
}
