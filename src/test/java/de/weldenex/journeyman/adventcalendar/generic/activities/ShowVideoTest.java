/*
 * Robolectric tests of ShowVideo, the activity a door starts with a video search text or link.
 * Each test starts a fresh GDataStub and registers fake viewer activities for the URI schemes it
 * wants to be resolvable. It then launches ShowVideo through show() and waits until the activity
 * finishes or shows a dialog. The outcome is read back from the intent ShowVideo started, the
 * thumbnail address it stored in shared preferences under the door's key, a toast, or the dialog.
 */
package de.weldenex.journeyman.adventcalendar.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import de.weldenex.journeyman.adventcalendar.penguin.R;

import gdata.stub.GDataStub;

import net.selsavik.android.lib.datadownloading.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowVideoTest {

	private Application app;
	private GDataStub stub;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Makes startActivity fail when no registered activity resolves the intent, so the viewers
		// installViewer registered decide which path ShowVideo takes.
		shadowOf(app).checkActivities(true);
		// A new server for each test; tearDown closes it, and one test closes it early so that
		// requests fail.
		stub = GDataStub.start();
	}

	@After
	public void tearDown() throws Exception {
		stub.close();
	}

	private void installViewer(String scheme) {
		// One fake package per scheme; for example, vnd.youtube gives viewer.vnd_youtube.
		ComponentName viewer = new ComponentName("viewer." + scheme.replace('.', '_'), "Viewer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The filter matches ACTION_VIEW intents in the default category that carry this data
		// scheme, which is the shape implicit view intents have.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** Starts ShowVideo as a door does and waits until it finishes or shows its dialog. */
	private ShowVideo show(String text, int door) throws InterruptedException {
		// The same extras a door tap sends: the text to search or the link, and the door number
		// used in the thumbnail key.
		Intent intent = new Intent(app, ShowVideo.class).putExtra(ShowVideo.VIDEO_URL, text).putExtra(ShowVideo.DOOR_NUMBER, door);
		ShowVideo activity = Robolectric.buildActivity(ShowVideo.class, intent).setup().get();
		// ShowVideo works in the background, so this waits for either outcome: finishing, or the
		// no-viewer dialog.
		TestServer.await(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	private String startedUri(ShowVideo activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}

	private String storedThumbnail(int door) {
		return app.getSharedPreferences(ShowVideo.ADVENTCALENDAR_PREFS, Context.MODE_PRIVATE).getString(ShowVideo.DOOR_NUMBER + door, null);
	}

	@Test
	public void searchTextOpensTheVideoInTheYouTubeAppAndStoresItsThumbnail() throws Exception {
		installViewer("vnd.youtube");
		ShowVideo activity = show("penguin santa", 24);
		assertEquals("vnd.youtube:pgSant24", startedUri(activity));
		assertEquals("http://i.ytimg.com/vi/pgSant24/default.png", storedThumbnail(24));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void watchLinkAndEmptyTextFindTheirVideos() throws Exception {
		installViewer("vnd.youtube");
		// A watch link is resolved to its own video id rather than searched as text.
		assertEquals("vnd.youtube:pgDance8", startedUri(show("http://www.youtube.com/watch?v=pgDance8&feature=share", 3)));
		String mostViewed = startedUri(show("", 4));
		// An empty text gives a result picked from several, so any of three ids is accepted.
		assertTrue(mostViewed, mostViewed.matches("vnd\\.youtube:(pgDance8|muJing25|pgSong22)"));
	}

	@Test
	public void withoutTheYouTubeAppTheContentUrlIsOpened() throws Exception {
		// Only the rtsp scheme resolves, so ShowVideo falls back to the video's content stream
		// address.
		installViewer("rtsp");
		ShowVideo activity = show("penguin tickle", 9);
		assertEquals("rtsp://v1.cache.youtube.com/pgTickl9/0/0/0/video.3gp", startedUri(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withNoViewerTheDialogIsShownAndItsOkFinishes() throws Exception {
		// With no viewer registered, ShowVideo shows a dialog instead of starting anything.
		ShowVideo activity = show("penguin tickle", 9);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.no_youtube_app_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's posted work before checking that the activity finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noMatchingVideoOrNoServerShowsTheErrorToast() throws Exception {
		installViewer("vnd.youtube");
		ShowVideo activity = show("giraffe", 5);
		assertTrue(activity.isFinishing());
		// When no video matches, nothing is started and no thumbnail is stored for door 5.
		assertNull(startedUri(activity));
		assertEquals(app.getString(R.string.error_during_loading_the_video), ShadowToast.getTextOfLatestToast());
		assertNull(storedThumbnail(5));

		// With the server stopped the request fails and the same error toast appears.
		stub.close();
		// Clears the earlier toast so the next check sees only the toast from the second run.
		ShadowToast.reset();
		assertTrue(show("penguin santa", 6).isFinishing());
		assertEquals(app.getString(R.string.error_during_loading_the_video), ShadowToast.getTextOfLatestToast());
	}
}
