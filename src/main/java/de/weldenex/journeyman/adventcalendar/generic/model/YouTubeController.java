/*
 * Searches the YouTube GData feed and returns one random matching video. getURL builds one of
 * three queries. A watch link is cut down to its video id and searched for one result, empty text
 * reads this week's most viewed music, and any other text is a plain search with up to ten
 * results. The JSON-C reply is parsed into the nested VideoFeed, Video, Thumbnail and Content
 * classes.
 */
package de.weldenex.journeyman.adventcalendar.generic.model;

import android.util.Log;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.json.JsonCParser;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

public class YouTubeController {

	/**
	 * Returns null when the request fails or the feed has no items, so callers must handle null.
	 */
	public Video getURL(String searchString) {
		final HttpTransport transport = new NetHttpTransport();
		final JsonFactory jsonFactory = new JacksonFactory();

		// Each request built by this factory gets a JSON-C parser and GData version 2 headers.
		HttpRequestFactory factory = transport.createRequestFactory(new HttpRequestInitializer() {
			public void initialize(HttpRequest request) {
				JsonCParser parser = new JsonCParser(jsonFactory);
				request.addParser(parser);
				GoogleHeaders headers = new GoogleHeaders();
				headers.setApplicationName("AdventCalendarCuteKittens/1.0");
				headers.gdataVersion = "2";
				request.setHeaders(headers);
			}
		});

		String tmpSearchString = searchString.toLowerCase();
		YouTubeUrl url;
		String reqUrl;
		if (tmpSearchString.contains("youtube.com") && tmpSearchString.contains("v=") && tmpSearchString.split("v=").length > 1) {
			tmpSearchString = tmpSearchString.split("v=")[1];
			if (tmpSearchString.contains("&")) {
				tmpSearchString = tmpSearchString.split("&")[0];
			}
			reqUrl = "https://gdata.youtube.com/feeds/mobile/videos";
			url = new YouTubeUrl(reqUrl);
			// A single result, since the query is one video id.
			url.maxResults = 1;
			url.time = "all_time";
			url.q = tmpSearchString;
		} else if (searchString.equals("")) {
			reqUrl = "http://gdata.youtube.com/feeds/mobile/standardfeeds/most_viewed/-/Music";
			url = new YouTubeUrl(reqUrl);
			url.maxResults = 10;
			url.time = "this_week";
		} else {
			reqUrl = "https://gdata.youtube.com/feeds/mobile/videos";
			url = new YouTubeUrl(reqUrl);
			url.maxResults = 10;
			url.time = "all_time";
			url.q = searchString;
		}

		VideoFeed feed;
		try {
			HttpRequest request = factory.buildGetRequest(url);
			feed = request.execute().parseAs(VideoFeed.class);
		} catch (IOException e) {
			// Failures are logged and reported as null rather than thrown.
			Log.e(getClass().getSimpleName(), "IOException" + e.getMessage());
			return null;
		}
		if (feed == null || feed.items == null || feed.items.isEmpty()) {
			return null;
		}
		// pick a random video from the feed
		int selectedVideo = (int) (Math.random() * feed.items.size());
		// Math.random() lies in [0,1), so with 10 items the index runs 0 to 9.
		return feed.items.get(selectedVideo);
	}

	public static class YouTubeUrl extends GenericUrl {
		@Key
		final String alt = "jsonc";
		@Key
		String q;
		@Key("max-results")
		Integer maxResults;
		@Key("time")
		String time;
		/**
		 * Format 6 is the key that Content reads its defaultUrl from.
		 */
		@Key("format")
		Integer format = 6;

		YouTubeUrl(String encodedUrl) {
			super(encodedUrl);
		}
	}

	public static class VideoFeed {
		@Key
		List<Video> items;
	}

	public static class Video {
		@Key
		String title;
		@Key
		public String id;
		@Key
		public Thumbnail thumbnail;
		@Key
		public Content content;
	}

	public static class Thumbnail {
		@Key
		public String sqDefault;
	}

	public static class Content {
		@Key("6")
		public String defaultUrl;
	}

}
