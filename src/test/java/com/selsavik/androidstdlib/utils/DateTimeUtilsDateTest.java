package com.selsavik.androidstdlib.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import com.selsavik.androidstdlib.utils.date.DateTimeUtils;

import de.weldenex.journeyman.adventcalendar.FakeDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under libfaketime (surefire execution at-fixed-dates): "today" and "yesterday" depend on
 * the time of day.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsDateTest {

	@Test
	public void halfADayAgoIsTodayOrYesterday() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FakeDate.set("2026-12-05 20:00:00");
		long now = System.currentTimeMillis();
		// Robolectric's clock, which DateUtils.isToday reads, follows the faked one.
		SystemClock.setCurrentTimeMillis(now);
		assertEquals("today", DateTimeUtils.getTimeDiffString(now - 13 * 60 * 60 * 1000, app));
		assertEquals("yesterday", DateTimeUtils.getTimeDiffString(now - 30 * 60 * 60 * 1000, app));
	}
}
