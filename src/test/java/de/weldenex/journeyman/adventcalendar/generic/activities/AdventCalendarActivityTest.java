/*
 * Robolectric tests of the door grid activity. They check that the application and its data
 * fetcher are set up, that 24 doors appear in a stable order with the ad view attached, that a
 * thumbnail stored for a door shows after the activity resumes, and that the About menu item opens
 * the About screen. doorNumbers reads Door items from the grid's adapter, while doorCell searches
 * only the child views the grid has laid out. The thumbnail test needs a running GDataStub for the
 * image download and closes it in a finally block.
 */
package de.weldenex.journeyman.adventcalendar.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import de.weldenex.journeyman.adventcalendar.generic.core.CalendarApplication;
import de.weldenex.journeyman.adventcalendar.generic.model.Door;
import de.weldenex.journeyman.adventcalendar.penguin.R;

import gdata.stub.GDataStub;

import net.selsavik.android.lib.datadownloading.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdventCalendarActivityTest {

	/**
	 * Reads adapter items rather than child views, so every door counts even before the grid lays
	 * it out.
	 */
	private static List<Integer> doorNumbers(AdventCalendarActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.doorgrid);
		List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			numbers.add(((Door) grid.getAdapter().getItem(i)).getDayInt());
		}
		return numbers;
	}

	@Test
	public void startShowsTwentyFourDoorsAndTheAd() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CalendarApplication);
		assertTrue(((CalendarApplication) RuntimeEnvironment.getApplication()).getDataFetcher() != null);

		AdventCalendarActivity activity = Robolectric.buildActivity(AdventCalendarActivity.class).setup().get();
		List<Integer> numbers = doorNumbers(activity);
		assertEquals(24, numbers.size());
		for (int day = 1; day <= 24; day++) {
			assertTrue(numbers.contains(day));
		}
		// A second launch on the same day yields the same door order.
		assertEquals(numbers, doorNumbers(Robolectric.buildActivity(AdventCalendarActivity.class).setup().get()));

		LinearLayout adContainer = (LinearLayout) activity.findViewById(R.id.admob_target_layout);
		assertTrue(adContainer.getChildAt(0) instanceof AdView);
		assertTrue(adContainer.getChildAt(0).getContentDescription().toString().contains("Penguin"));
		// At least one message was logged under that tag during startup.
		assertTrue(!ShadowLog.getLogsForTag("Crittercism").isEmpty());
	}

	/** The door cell of the given day, or null while the grid has not laid it out. */
	private static View doorCell(AdventCalendarActivity activity, int day) {
		GridView grid = (GridView) activity.findViewById(R.id.doorgrid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// Matches on the number text, because a cell's grid position says nothing about its
			// day.
			if (((TextView) cell.findViewById(R.id.door_number)).getText().toString().equals(Integer.toString(day))) {
				return cell;
			}
		}
		return null;
	}

	@Test
	public void openedDoorShowsItsThumbnailAfterResume() throws Exception {
		GDataStub stub = GDataStub.start();
		try {
			ActivityController<AdventCalendarActivity> controller = Robolectric.buildActivity(AdventCalendarActivity.class).setup();
			AdventCalendarActivity activity = controller.get();
			// Runs pending main-looper work so the grid has laid out its cells before doorCell is
			// used.
			shadowOf(Looper.getMainLooper()).idle();
			// The first door in the list, whose cell is laid out at the top of the grid.
			int day = activity.doors.get(0).getDayInt();
			ImageView image = (ImageView) doorCell(activity, day).findViewById(R.id.door_image);
			// No thumbnail is stored yet, so the image is invisible rather than gone.
			assertEquals(View.INVISIBLE, image.getVisibility());

			// ShowVideo stores the thumbnail while the grid is paused.
			controller.pause();
			// The key is DOOR_NUMBER followed by the day, the same key storedThumbnail in
			// ShowVideoTest reads; commit writes synchronously, so the value is in place when
			// resume runs.
			activity.getSharedPreferences(ShowVideo.ADVENTCALENDAR_PREFS, Context.MODE_PRIVATE).edit()
					.putString(ShowVideo.DOOR_NUMBER + day, "http://i.ytimg.com/vi/pgParad7/default.png").commit();
			controller.resume();
			// The image is fetched in the background after resume, so the test polls a freshly
			// looked-up cell until it has a drawable.
			TestServer.await(() -> ((ImageView) doorCell(activity, day).findViewById(R.id.door_image)).getDrawable() != null);
			image = (ImageView) doorCell(activity, day).findViewById(R.id.door_image);
			assertEquals(View.VISIBLE, image.getVisibility());
			// The drawable's 120 px intrinsic width shows that the downloaded image was set.
			assertEquals(120, image.getDrawable().getIntrinsicWidth());
		} finally {
			// Closed in finally, so a failing assertion still stops the server.
			stub.close();
		}
	}

	@Test
	public void aboutMenuItemOpensTheAboutScreen() {
		AdventCalendarActivity activity = Robolectric.buildActivity(AdventCalendarActivity.class).setup().get();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), started.getComponent().getClassName());

		About about = Robolectric.buildActivity(About.class, started).setup().get();
		// The About screen's text is the first child of its content frame.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}
}
