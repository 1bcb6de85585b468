/*
 * Checks the date rules of the door grid under a controlled clock. FakeDate.set moves the process
 * clock, launch() builds a fresh grid activity that reads it, and tapDoor clicks the door for a
 * day. tapDoor returns the ShowVideo intent, or null when the door refuses with a toast. A door
 * opens on its own day in December and still opens in January, the next day's door and door 1
 * before December refuse, and the door order is fixed within a day but differs on the next.
 */
package de.weldenex.journeyman.adventcalendar.generic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import de.weldenex.journeyman.adventcalendar.FakeDate;
import de.weldenex.journeyman.adventcalendar.generic.activities.AdventCalendarActivity;
import de.weldenex.journeyman.adventcalendar.generic.activities.ShowVideo;
import de.weldenex.journeyman.adventcalendar.penguin.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under libfaketime (surefire execution at-fixed-dates): each test sets the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorDateTest {

	private static AdventCalendarActivity launch() {
		return Robolectric.buildActivity(AdventCalendarActivity.class).setup().get();
	}

	/** Taps door {@code day} in the grid; returns the started activity's intent, or null. */
	private static Intent tapDoor(AdventCalendarActivity activity, int day) {
		GridView grid = (GridView) activity.findViewById(R.id.doorgrid);
		for (int i = 0; i < activity.doors.size(); i++) {
			// Doors are searched by day because their list order changes with the date; the
			// position doubles as the id.
			if (activity.doors.get(i).getDayInt() == day) {
				grid.performItemClick(null, i, i);
			}
		}
		// Null when the tap started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<Integer> order(AdventCalendarActivity activity) {
		List<Integer> order = new ArrayList<Integer>();
		for (Door door : activity.doors) {
			order.add(door.getDayInt());
		}
		return order;
	}

	@Test
	public void doorOpensFromItsDayInDecemberAndInJanuary() throws Exception {
		FakeDate.set("2026-12-05 12:00:00");
		AdventCalendarActivity activity = launch();
		// Video texts come from a resource array in day order, so door 5 maps to index 4.
		String[] videos = activity.getResources().getStringArray(R.array.videourls);
		Intent video = tapDoor(activity, 5);
		assertEquals(ShowVideo.class.getName(), video.getComponent().getClassName());
		assertEquals(videos[4], video.getStringExtra(ShowVideo.VIDEO_URL));
		assertEquals(5, video.getIntExtra(ShowVideo.DOOR_NUMBER, 0));

		// The next day's door is refused a day early, with the please-wait toast.
		assertNull(tapDoor(activity, 6));
		assertEquals(activity.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());

		FakeDate.set("2027-01-10 12:00:00");
		// A fresh launch reads the new clock; in January door 24 still opens with its video.
		video = tapDoor(launch(), 24);
		assertEquals(videos[23], video.getStringExtra(ShowVideo.VIDEO_URL));
		assertEquals(24, video.getIntExtra(ShowVideo.DOOR_NUMBER, 0));
	}

	@Test
	public void beforeDecemberNoDoorOpens() throws Exception {
		FakeDate.set("2026-11-20 12:00:00");
		AdventCalendarActivity activity = launch();
		assertNull(tapDoor(activity, 1));
		assertEquals(activity.getString(R.string.wait_for_december), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderStaysForTheDayAndChangesTheNext() throws Exception {
		FakeDate.set("2026-12-05 08:00:00");
		// The same day gives the same order in the morning and the evening; the next morning gives
		// a different one.
		List<Integer> morning = order(launch());
		FakeDate.set("2026-12-05 20:00:00");
		assertEquals(morning, order(launch()));
		FakeDate.set("2026-12-06 08:00:00");
		assertNotEquals(morning, order(launch()));
	}
}
