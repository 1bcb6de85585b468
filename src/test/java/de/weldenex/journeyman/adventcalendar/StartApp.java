/*
 * Launches the calendar's grid screen while a GDataStub runs and prints it as text: one bracketed
 * cell per door with its number and a star when its thumbnail shows, a line break after each row,
 * and whether the ad banner is shown. openDoor then clicks the door for the requested day and
 * follows the started ShowVideo activity to the player intent or toast it ends with. After that it
 * resumes the grid and prints it again. waitUntil drives the main looper by hand between these
 * steps so background loading can finish.
 */
package de.weldenex.journeyman.adventcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import de.weldenex.journeyman.adventcalendar.generic.activities.AdventCalendarActivity;
import de.weldenex.journeyman.adventcalendar.generic.activities.ShowVideo;
import de.weldenex.journeyman.adventcalendar.penguin.R;

import gdata.stub.GDataStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does, with the GData stand-in server, and prints the screen.
 * With -Dopen.door=N it then taps door N and prints what happens. Not part of the test suite:
 * mvn -q test -Dtest=StartApp -DskipDateTests=true [-Dopen.door=N]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// try-with-resources closes the stub however the run ends.
		try (GDataStub stub = GDataStub.start()) {
			Application app = RuntimeEnvironment.getApplication();
			// The launcher's intent for this package, so the activity starts as it would from the
			// home screen.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			ActivityController<AdventCalendarActivity> grid = Robolectric.buildActivity(AdventCalendarActivity.class, launch).setup();
			printGrid(grid.get());

			String door = System.getProperty("open.door");
			if (door != null) {
				openDoor(grid, Integer.parseInt(door));
			}
		}
	}

	private static void printGrid(AdventCalendarActivity activity) {
		GridView doorGrid = (GridView) activity.findViewById(R.id.doorgrid);
		StringBuilder screen = new StringBuilder(activity.getTitle() + "\n");
		for (int i = 0; i < doorGrid.getAdapter().getCount(); i++) {
			// Builds each cell from the adapter with no recycled view, so doors the grid has not
			// laid out are printed too.
			View cell = doorGrid.getAdapter().getView(i, null, doorGrid);
			TextView number = (TextView) cell.findViewById(R.id.door_number);
			boolean thumbnail = cell.findViewById(R.id.door_image).getVisibility() == View.VISIBLE;
			screen.append(String.format("[%2s%s]", number.getText(), thumbnail ? "*" : " "));
			// A cell whose index modulo the column count equals the last column ends a row. For
			// example, with four columns, i = 3, 7, 11 get a line break and every other cell gets
			// a space.
			screen.append(i % doorGrid.getNumColumns() == doorGrid.getNumColumns() - 1 ? "\n" : " ");
		}
		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.admob_target_layout);
		// Counted as shown only when the first child is an AdView and is actually visible.
		boolean banner = ads.getChildCount() > 0 && ads.getChildAt(0) instanceof AdView && ads.getChildAt(0).isShown();
		screen.append("ad banner: " + (banner ? "shown" : "missing") + "   (* = door shows its thumbnail)");
		System.out.println(screen);
	}

	private static void openDoor(ActivityController<AdventCalendarActivity> grid, int day) throws InterruptedException {
		AdventCalendarActivity activity = grid.get();
		for (int i = 0; i < activity.doors.size(); i++) {
			// The doors list need not be in day order, so the position is found by day number; the
			// position also serves as the item id.
			if (activity.doors.get(i).getDayInt() == day) {
				((GridView) activity.findViewById(R.id.doorgrid)).performItemClick(null, i, i);
			}
		}
		Intent showVideo = shadowOf(activity).getNextStartedActivity();
		// No started activity means the door refused to open, and the latest toast tells why.
		if (showVideo == null) {
			System.out.println("door " + day + ": toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
			return;
		}
		System.out.println("door " + day + ": looking for \"" + showVideo.getStringExtra(ShowVideo.VIDEO_URL) + "\"");
		// Pauses the grid as leaving it would, so its later resume picks up what ShowVideo stored.
		grid.pause();
		Activity video = Robolectric.buildActivity(ShowVideo.class, showVideo).setup().get();
		waitUntil(video);
		Intent player = shadowOf(video).getNextStartedActivity();
		System.out.println(player != null ? "door " + day + ": opens " + player.getDataString()
				: "door " + day + ": toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		grid.resume();
		// Waiting on null runs the full loop, about three seconds, for loading after the resume.
		waitUntil(null);
		printGrid(activity);
	}

	/** Lets background work and the main looper run until the activity finishes (or a while). */
	private static void waitUntil(Activity finishing) throws InterruptedException {
		// At most 60 rounds of 50 ms; each round sleeps so background threads can progress, then
		// runs what they posted to the main looper.
		for (int i = 0; i < 60 && (finishing == null || !finishing.isFinishing()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
