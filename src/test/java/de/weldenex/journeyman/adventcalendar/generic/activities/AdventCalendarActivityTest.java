package de.weldenex.journeyman.adventcalendar.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import de.weldenex.journeyman.adventcalendar.generic.core.CalendarApplication;
import de.weldenex.journeyman.adventcalendar.generic.model.Door;
import de.weldenex.journeyman.adventcalendar.penguin.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdventCalendarActivityTest {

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
		assertEquals(numbers, doorNumbers(Robolectric.buildActivity(AdventCalendarActivity.class).setup().get()));

		LinearLayout adContainer = (LinearLayout) activity.findViewById(R.id.admob_target_layout);
		assertTrue(adContainer.getChildAt(0) instanceof AdView);
		assertTrue(adContainer.getChildAt(0).getContentDescription().toString().contains("Penguin"));
	}
}
