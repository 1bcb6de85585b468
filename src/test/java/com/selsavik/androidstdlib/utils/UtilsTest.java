/*
 * Robolectric tests of the shared utilities: date parsing, month names and relative-time texts,
 * distance formatting, hashing, string and HTML helpers, intent building and the toast shown when
 * nothing handles an intent, density conversions and memory figures, directory creation and
 * background preference writes. Most checks compare exact strings, so they expect the English
 * texts and the formats the tests pass in.
 */
package com.selsavik.androidstdlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Environment;
import android.text.format.DateUtils;

import com.selsavik.androidstdlib.utils.date.DateTimeUtils;
import com.selsavik.androidstdlib.utils.distance.DistanceUtils;
import com.selsavik.androidstdlib.utils.file.KwFileUtils;
import com.selsavik.androidstdlib.utils.preferences.PreferenceUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.selsavik.android.lib.datadownloading.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Time spans in milliseconds used to place timestamps relative to now.
	 */
	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void dateTimeUtilsParseCompareAndName() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		TimeZone utc = TimeZone.getTimeZone("UTC");
		// Parsing uses the given format and time zone; an empty string or one in another pattern
		// gives null rather than an exception.
		assertEquals(1796464800000L, DateTimeUtils.dateFromTimestamp("2026-12-05T10:00:00", format, utc).getTime());
		assertNull(DateTimeUtils.dateFromTimestamp("", format, utc));
		assertNull(DateTimeUtils.dateFromTimestamp("5.12.2026", format, utc));
		// compareDates returns a negative number when the first timestamp is the earlier one.
		assertTrue(DateTimeUtils.compareDates("2026-12-05T10:00:00", "2026-12-24T10:00:00", format, utc) < 0);
		assertEquals("5. December 2026", DateTimeUtils.getDateStringFromTs(app, "2026-12-05T10:00:00", format, utc));
		// generateMonth takes the zero-based Calendar month constants; 12 lies past DECEMBER,
		// which is 11, and gives an empty string.
		assertEquals("January", DateTimeUtils.generateMonth(Calendar.JANUARY, app));
		assertEquals("July", DateTimeUtils.generateMonth(Calendar.JULY, app));
		assertEquals("", DateTimeUtils.generateMonth(12, app));
		// 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05 with unpadded hours; 65000 ms has no hours
		// and shows as 01:05 with padded minutes.
		assertEquals("1:02:05", DateTimeUtils.stringForTime(3725000, new StringBuilder(), Locale.US));
		assertEquals("01:05", DateTimeUtils.stringForTime(65000, new StringBuilder(), Locale.US));
		assertTrue(DateTimeUtils.isYesterday(System.currentTimeMillis() - DAY));
		Calendar calendar = Calendar.getInstance();
		// removeTime clears the time fields; the sum is 0 only when each field is 0, so one check
		// covers all three.
		DateTimeUtils.removeTime(calendar);
		assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.MILLISECOND));
	}

	@Test
	public void dateTimeUtilsAgoAndUntilTexts() {
		long now = System.currentTimeMillis();
		// Each offset lies a minute or a second past the boundary, so a few ms passing during the
		// test cannot change the whole count: 3 h 1 min reads 3 hours ago.
		assertEquals("3 hours ago", DateTimeUtils.getTimeDiffString(now - 3 * HOUR - MINUTE, app));
		assertEquals("1 hour ago", DateTimeUtils.getTimeDiffString(now - HOUR - MINUTE, app));
		assertEquals("30 minutes ago", DateTimeUtils.getTimeDiffString(now - 30 * MINUTE - 1000, app));
		// One second ago and one hour ahead both read just now, so future times never get an ago
		// text.
		assertEquals("just now", DateTimeUtils.getTimeDiffString(now - 1000, app));
		assertEquals("just now", DateTimeUtils.getTimeDiffString(now + HOUR, app));
		// Three days back is named by its weekday from the default locale's symbols; ten days back
		// falls back to the numeric date of DateUtils.
		Calendar threeDaysAgo = Calendar.getInstance();
		threeDaysAgo.setTimeInMillis(now - 3 * DAY);
		assertEquals(new DateFormatSymbols().getWeekdays()[threeDaysAgo.get(Calendar.DAY_OF_WEEK)],
				DateTimeUtils.getTimeDiffString(now - 3 * DAY, app));
		assertEquals(DateUtils.formatDateTime(app, now - 10 * DAY, DateUtils.FORMAT_NUMERIC_DATE),
				DateTimeUtils.getTimeDiffString(now - 10 * DAY, app));

		// getTimeUntil counts forward, so 30 min 30 s reads in 30 minutes; a past time gets the
		// same ago text as getTimeDiffString, and a null context gives null.
		assertEquals("in 30 minutes", DateTimeUtils.getTimeUntil(now + 30 * MINUTE + 30000, app));
		assertEquals("in 5 hours", DateTimeUtils.getTimeUntil(now + 5 * HOUR + MINUTE, app));
		assertEquals("in 3 days", DateTimeUtils.getTimeUntil(now + 3 * DAY + HOUR, app));
		assertEquals("3 hours ago", DateTimeUtils.getTimeUntil(now - 3 * HOUR - MINUTE, app));
		assertNull(DateTimeUtils.getTimeUntil(now, null));
	}

	@Test
	public void aDistanceOfOneReadsRight() {
		// A value of 1 keeps the same unit wording; 1400 m is 1.4 km and reads 1 kilometer(s).
		assertEquals("1 meter(s)", DistanceUtils.getDistance(app, 1f));
		assertEquals("1 kilometer(s)", DistanceUtils.getDistance(app, 1400f));
	}

	@Test
	public void distancesInMetersUpToOneKilometer() {
		// Up to 1000 m the value stays in meters; above that, kilometers are rounded half up, 1500
		// m to 2 and 2500 m to 3, and NaN or a null start reads as a dash.
		assertEquals("1000 meter(s)", DistanceUtils.getDistance(app, 1000f));
		assertEquals("2 kilometer(s)", DistanceUtils.getDistance(app, 1500f));
		assertEquals("500 m", DistanceUtils.getDistanceShort(app, 500f));
		assertEquals("3 km", DistanceUtils.getDistanceShort(app, 2500f));
		assertEquals("-", DistanceUtils.getDistance(app, Float.NaN));
		assertEquals("-", DistanceUtils.getDistanceShort(app, null, 47, 8));

		// One degree of latitude along a meridian is about 111.2 km; the Location overload must
		// agree within 1 m and formats as 111 kilometer(s).
		float oneDegree = DistanceUtils.calculateDistance(47, 8, 48, 8);
		assertEquals(111200f, oneDegree, 500f);
		Location start = new Location("test");
		start.setLatitude(47);
		start.setLongitude(8);
		assertEquals(oneDegree, DistanceUtils.calculateDistance(start, 48, 8), 1f);
		assertEquals("111 kilometer(s)", DistanceUtils.getDistance(app, start, 48, 8));
	}

	@Test
	public void hashesDigestEveryByteOfTheText() {
		// Text with umlauts has to be hashed over all of its encoded bytes; the third expected
		// digest starts with a zero, so leading zeros must stay in the 32-digit output.
		assertEquals("e28385efeca20cee2c11847d608a78e1", StringUtils.calculateMd5Hash("Grüße aus Zürich"));
		assertEquals("34b76fb8989fa78f01056fda84f9944b41e40d8237179522dbe20717a1218c0c", StringUtils.calculateSha256Hash("Grüße aus Zürich"));
		assertEquals("044e91e57828da045378a85fe57fc5dc", StringUtils.calculateMd5Hash("penguin 16"));
	}

	/**
	 * The h2 carries a title holding a question mark, a pattern metacharacter; tag and attributes
	 * are dropped and the heading becomes a bold paragraph, and the 10 s timeout turns a hang into
	 * a failure.
	 */
	@Test
	public void headingTagsWithPatternCharactersAreReplaced() throws Exception {
		// On its own thread, so that a loop that never ends fails the test instead of stalling it.
		assertEquals("<p><b>Why?</b></p>", CompletableFuture.supplyAsync(() -> HtmlUtils.getFormattedText("<h2 title=\"why?\">Why?</h2>"))
				.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void stringUtilsAndHtmlUtils() throws Exception {
		// isEmpty counts null and whitespace-only text as empty.
		assertTrue(StringUtils.isEmpty(" \t"));
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isNotEmpty("a"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.calculateMd5Hash("abc"));
		// An empty input gives empty text, not the digest of zero bytes.
		assertEquals("", StringUtils.calculateMd5Hash(""));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringUtils.calculateSha256Hash("abc"));
		File file = new File(app.getFilesDir(), "text.txt");
		Files.write(file.toPath(), "line one\nline two\n".getBytes());
		// loadFileToString keeps every line break, the last one too; a missing file or an empty
		// path gives null.
		assertEquals("line one\nline two\n", StringUtils.loadFileToString(file.getPath()));
		assertNull(StringUtils.loadFileToString(new File(app.getFilesDir(), "missing.txt").getPath()));
		assertNull(StringUtils.loadFileToString(""));

		// join skips null and empty parts; split with false keeps empty fields, a trailing one
		// included, while the default drops them.
		assertEquals("a,b", StringUtils.join(',', "a", null, "", "b"));
		assertEquals("'a'; 'b'", StringUtils.joinQuoted("; ", "'", "a", "b"));
		assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtils.split(',', "a,,b,", false));
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.split(',', ",a,,b"));
		// replace fills the placeholder characters in order with the given values, and a
		// placeholder left without a value stays as it is.
		assertEquals("1-2-?", StringUtils.replace("?-?-?", '?', "1", "2"));
		assertEquals("cba", StringUtils.getReverse("abc"));
		assertEquals("ababab", StringUtils.repeat("ab", 3));
		// toHex writes each byte as two lowercase digits, 10 as 0a and -1 as ff, and hexToBytes
		// reverses it.
		assertEquals("0aff", StringUtils.toHex(new byte[] { 10, -1 }));
		assertArrayEquals(new byte[] { 10, -1 }, StringUtils.hexToBytes("0aff"));
		assertEquals("Penguin", StringUtils.capitalize("penguin"));
		// isNumeric holds only when every argument consists of digits alone.
		assertTrue(StringUtils.isNumeric("123", "4"));
		assertFalse(StringUtils.isNumeric("12a"));
		assertTrue(StringUtils.containsIgnoreCase("Penguin", "GUI"));
		// A line without tabs becomes text followed by br, and lines with tabs become table rows
		// whose cells are split at the tabs.
		assertEquals("<html>x<br>\n<table><tr><td>a</td><td>b</td></tr><tr><td>c</td><td>d</td></tr></table></html>",
				StringUtils.toHTMLString("x\na\tb\nc\td\n"));

		assertEquals("<b>x</b>", HtmlUtils.convertStrongTags("<strong>x</strong>"));
		assertEquals("<em>x</em>", HtmlUtils.replacedTagByTag("i", "em", "<i>x</i>"));
		// h2 and h3 become bold paragraphs and tabs and newlines are dropped; the variant for h1
		// leaves h1 tags untouched.
		assertEquals("<p><b>T</b></p>text", HtmlUtils.getFormattedText("<h2>T</h2>\ttext\n"));
		assertEquals("<h1>A</h1><p><b>B</b></p>", HtmlUtils.getFormattedTextWithoutH1Tags("<h1>A</h1><h3>B</h3>"));
		// German umlauts and the euro sign become named HTML entities.
		assertEquals("B&auml;r &euro;", HtmlUtils.getGermanSpecialCharacterFormatted("Bär €"));
	}

	@Test
	public void intentsAndTheToastWhenNothingHandlesThem() {
		assertEquals("http://example.org", IntentUtils.createWebIntent("http://example.org").getDataString());
		assertEquals("tel:0123", IntentUtils.createDialIntent("0123").getDataString());
		Intent mail = IntentUtils.createMailIntent("a@example.org", "Hi", "Text");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("geo:47.1,8.5?q=Main+Street", IntentUtils.createGeoAddressIntent("47.1", "8.5", "Main+Street").getDataString());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// checkActivities(true) makes Robolectric reject intents that no activity resolves, so
		// startIntent shows the no_activity toast and nothing is started.
		shadowOf(app).checkActivities(true);
		IntentUtils.startIntent(activity, IntentUtils.createDialIntent("0123"));
		assertEquals(app.getString(com.selsavik.androidstdlib.R.string.no_activity), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void deviceAtMediumDensity() {
		// The default qualifiers give density 1, mdpi, so dp and px values are equal.
		assertEquals(1f, DeviceIdentifer.getDensity(app), 0f);
		assertEquals("mdpi", DeviceIdentifer.getDPI(app));
		assertTrue(DeviceIdentifer.isMDPI(app));
		assertEquals(10, DeviceIdentifer.getDensityIndependentPixel(10, app));
		assertEquals(10f, DeviceIdentifer.convert(app, 10), 0f);
		assertTrue(MemoryUtils.getDeviceMemoryClass(app) > 0);
		// Fake StatFs figures for the data directory: 1000 blocks, 512 free and 256 available, for
		// which the expected remaining internal value is 1.0.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 512, 256);
		assertEquals(1.0, MemoryUtils.getRemainingMemoryInternal(), 0.0);
		assertTrue(MemoryUtils.getRemainingMemoryExternal() >= 0);
	}

	/**
	 * hdpi means density 1.5: 10 converts to 15, and 11 gives 16.5, which is rounded up to 17.
	 */
	@Test
	@Config(qualifiers = "hdpi")
	public void deviceAtHighDensity() {
		assertEquals("hdpi", DeviceIdentifer.getDPI(app));
		assertTrue(DeviceIdentifer.isHDPI(app));
		assertEquals(17, DeviceIdentifer.getDensityIndependentPixel(11, app));
		assertEquals(15f, DeviceIdentifer.convert(app, 10), 0f);
	}

	@Test
	public void directoriesGetANomediaFileAndPreferencesAreWrittenInTheBackground() throws Exception {
		// createDir is expected to put a .nomedia file into the new directory.
		KwFileUtils.createDir(app.getFilesDir().getPath() + "/", "images");
		assertTrue(new File(app.getFilesDir(), "images/.nomedia").isFile());

		SharedPreferences prefs = app.getSharedPreferences("test", Context.MODE_PRIVATE);
		// The write finishes on another thread, so the test waits until the value shows up before
		// checking it.
		PreferenceUtils.writePreferences(prefs.edit().putString("door", "open"));
		TestServer.await(() -> prefs.getString("door", null) != null);
		assertEquals("open", prefs.getString("door", null));
	}
}
