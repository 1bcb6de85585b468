/*
 * Date helpers built on Android's DateUtils. The parsing path, dateFromTimestamp, then
 * calendarFromTs, then getDateStringFromTs, turns a timestamp string into a Date, a Calendar in a
 * given zone, or a "day. Month year" text with the month name taken from string resources. The
 * relative texts take a millisecond instant: getTimeUntil handles future times and passes past
 * ones to getTimeDiffString, and both use getHours and plural resources. The SimpleDateFormat a
 * caller passes in has its time zone overwritten on each parse. rssDateFormat and the other public
 * fields are shared static instances.
 */
package com.selsavik.androidstdlib.utils.date;

import android.content.Context;
import android.text.format.DateUtils;

import com.selsavik.androidstdlib.R;
import com.selsavik.androidstdlib.utils.DebugingUtils;
import com.selsavik.androidstdlib.utils.StringUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils extends DateUtils {

	static public TimeZone germanTimeZone = TimeZone.getTimeZone("Europe/Berlin");
	static public SimpleDateFormat rssDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Filled once from the default locale and indexed by Calendar.DAY_OF_WEEK values 1 to 7.
	 */
	private static String[] weekdays = new DateFormatSymbols().getWeekdays();
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;
	private static final int SIXTY = 60;
	private static final int HALF_DAY = 12;
	private static final int HOURS_IN_DAY = 24;
	private static final int NEARLY_A_WEEK = 6;
	/**
	 * These match Calendar's zero-based MONTH values.
	 */
	private static final int MONTH_JANUARY = 0;
	private static final int MONTH_FEBRUARY = 1;
	private static final int MONTH_MARCH = 2;
	private static final int MONTH_APRIL = 3;
	private static final int MONTH_MAY = 4;
	private static final int MONTH_JUNE = 5;
	private static final int MONTH_JULY = 6;
	private static final int MONTH_AUGUST = 7;
	private static final int MONTH_SEPTEMBER = 8;
	private static final int MONTH_OCTOBER = 9;
	private static final int MONTH_NOVEMBER = 10;
	private static final int MONTH_DECEMBER = 11;
	public static final int MILLS_TO_SECONDS = 1000;
	private static final int MINUTES_IN_HOUR = 60;
	
	
	/**
	 * Result is negative, zero or positive, like Date.compareTo. A timestamp that is empty or
	 * fails to parse leaves a null Date, and compareTo then throws NullPointerException.
	 */
	public static int compareDates(final String date1, final String date2, final SimpleDateFormat simpleDateFormat,
			final TimeZone timeZone) {
		Date uppDate1 = DateTimeUtils.dateFromTimestamp(date1, simpleDateFormat, timeZone);
		Date uppDate2 = DateTimeUtils.dateFromTimestamp(date2, simpleDateFormat, timeZone);

		return uppDate1.compareTo(uppDate2);
	}

	public static String getCurrentTimeStamp(final SimpleDateFormat simpleDateFormat) {
		Date now = new Date();
		String strDate = simpleDateFormat.format(now);
		return strDate;
	}

	public static Calendar calendarFromDate(final Date date, final TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTime(date);
		return cal;
	}

	public static Calendar calendarFromTs(final String resultPubTs, final SimpleDateFormat simpleDateFormat,
			final TimeZone timeZone) {
		Date rssResultDate = DateTimeUtils.dateFromTimestamp(resultPubTs, simpleDateFormat, timeZone);
		return DateTimeUtils.calendarFromDate(rssResultDate, timeZone);
	}

	/**
	 * Returns null for an empty timestamp or a parse failure; the failure is logged through
	 * DebugingUtils.
	 */
	public static Date dateFromTimestamp(final String ts, final SimpleDateFormat dateFormat, final TimeZone timeZone) {

		if (StringUtils.isEmpty(ts)) {
			return null;
		}

		// This mutates the caller's format, so later users of the same instance parse and format
		// in this zone.
		dateFormat.setTimeZone(timeZone);
		Date date = null;
		try {
			date = dateFormat.parse(ts);
		} catch (ParseException e) {
			DebugingUtils.e("DateUtils", "ParseException: " + e.getMessage(), e);
		}
		return date;
	}

	/**
	 * Expects a zero-based Calendar month, so 2 gives the month_march string. Values below July go
	 * to the first switch, the rest to the second, and any value outside 0..11 gives "".
	 */
	public static String generateMonth(final int month, final Context context) {
		String monthName;

		if (month < MONTH_JULY) {
			monthName = getMonthFromFirstSemi(context, month);
		} else {
			monthName = getMonthFromSecondSemi(context, month);
		}

		return monthName;
	}

	private static String getMonthFromFirstSemi(final Context context, final int month) {
		String monthName;
		switch (month) {
		case MONTH_JANUARY:
			monthName = context.getString(R.string.month_january);
			break;
		case MONTH_FEBRUARY:
			monthName = context.getString(R.string.month_february);
			break;
		case MONTH_MARCH:
			monthName = context.getString(R.string.month_march);
			break;
		case MONTH_APRIL:
			monthName = context.getString(R.string.month_april);
			break;
		case MONTH_MAY:
			monthName = context.getString(R.string.month_may);
			break;
		case MONTH_JUNE:
			monthName = context.getString(R.string.month_june);
			break;
		default:
			monthName = "";
			break;
		}
		return monthName;
	}

	private static String getMonthFromSecondSemi(final Context context, final int month) {
		String monthName;
		switch (month) {
		case MONTH_JULY:
			monthName = context.getString(R.string.month_july);
			break;
		case MONTH_AUGUST:
			monthName = context.getString(R.string.month_august);
			break;
		case MONTH_SEPTEMBER:
			monthName = context.getString(R.string.month_september);
			break;
		case MONTH_OCTOBER:
			monthName = context.getString(R.string.month_october);
			break;
		case MONTH_NOVEMBER:
			monthName = context.getString(R.string.month_november);
			break;
		case MONTH_DECEMBER:
			monthName = context.getString(R.string.month_december);
			break;
		default:
			monthName = "";
			break;
		}
		return monthName;
	}

	/**
	 * Day 5 of Calendar month 2 gives "5. " plus the month_march text, a space, and the year.
	 */
	public static String getDateStringFromTs(final Context context, final String dateTs,
			final SimpleDateFormat simpleDateFormat, final TimeZone timeZone) {

		Calendar calendar = calendarFromTs(dateTs, simpleDateFormat, timeZone);
		return calendar.get(Calendar.DAY_OF_MONTH) + ". " + generateMonth(calendar.get(Calendar.MONTH), context) + " "
				+ calendar.get(Calendar.YEAR);
	}

	/**
	 * diff is now minus timedate. hours is truncated, and minutes is what remains after whole
	 * hours. For example, 95 minutes gives hours 1 and minutes 35, which takes the hours_ago
	 * branch. A time in the future makes diff negative, so both values are zero or less and the
	 * result is just_now.
	 */
	public static String getTimeDiffString(final long timedate, final Context context) {
		Calendar startDateTime = Calendar.getInstance();
		Calendar endDateTime = Calendar.getInstance();

		endDateTime.setTimeInMillis(timedate);
		long milliseconds1 = startDateTime.getTimeInMillis();
		long milliseconds2 = endDateTime.getTimeInMillis();
		long diff = milliseconds1 - milliseconds2;
		int hours = getHours(diff);
		int minutes = (int) (diff / (MILLS_TO_SECONDS * SIXTY));
		minutes = minutes - (hours * SIXTY);

		boolean isToday = DateUtils.isToday(timedate);
		boolean isYesterday = isYesterday(timedate);

		// From 1 to 11 hours the text counts hours; from 12 hours on it shows today, yesterday, a
		// weekday name within six days, or a numeric date.
		if (hours > 0 && hours < HALF_DAY) {
			return context.getResources().getQuantityString(R.plurals.hours_ago, hours, hours);
		} else if (hours > 0) { // at least HALF_DAY
			if (isToday) {
				return context.getString(R.string.today);
			} else if (isYesterday) {
				return context.getString(R.string.yesterday);
			} else if (startDateTime.getTimeInMillis() - timedate < NEARLY_A_WEEK * (MILLIS_IN_A_DAY)) {
				return weekdays[endDateTime.get(Calendar.DAY_OF_WEEK)];
			} else {
				return formatDateTime(context, timedate, FORMAT_NUMERIC_DATE);
			}
		} else if (minutes > 0) {
			return context.getResources().getQuantityString(R.plurals.minutes_ago, minutes, minutes);
		} else {
			return context.getString(R.string.just_now);
		}
	}

	/**
	 * Returns the time left until the given date, or the elapsed time if the date has already passed.
	 * Returns null if no context is given.
	 */
	public static String getTimeUntil(final long timeDate, final Context context) {
		if (context == null) {
			return null;
		}

		long currentTime = System.currentTimeMillis();
		if (timeDate < currentTime) {
			return getTimeDiffString(timeDate, context);
		} else {
			long difference = timeDate - currentTime;
			int hours = getHours(difference);
			if (hours < 1) {
				// The difference is under an hour here, so the cast to int cannot overflow; under
				// one minute min is 0.
				int min = (int) difference / (MILLS_TO_SECONDS * SIXTY);
				return context.getResources().getQuantityString(R.plurals.minutes_until, min, min);
			} else if (hours > HOURS_IN_DAY) {
				int days = hours / HOURS_IN_DAY;
				return context.getResources().getQuantityString(R.plurals.days_until, days, days);
			} else {
				return context.getResources().getQuantityString(R.plurals.hours_until, hours, hours);
			}
		}
	}

	/**
	 * 1000 * 60 * 60 = 3,600,000 ms per hour, truncated toward zero, so negative differences give
	 * zero or negative hours.
	 */
	private static int getHours(final long diff) {
		return (int) (diff / (MILLS_TO_SECONDS * SIXTY * MINUTES_IN_HOUR));
	}

	/**
	 * Compares year and day of year of the instant with now moved back one calendar day, both in
	 * the default time zone.
	 */
	public static boolean isYesterday(final long date) {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTimeInMillis(date);
		Calendar yesterdayDate = Calendar.getInstance();
		yesterdayDate.add(Calendar.DAY_OF_MONTH, -1);
		return ((yesterdayDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) && (yesterdayDate.get(Calendar.DAY_OF_YEAR) == currentDate
				.get(Calendar.DAY_OF_YEAR)));
	}

	/**
	 * Modifies cal in place, setting it to midnight of its own day.
	 */
	public static void removeTime(final Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * For example, 3,665,000 ms gives "1:01:05" and 65,000 ms gives "01:05"; minutes and seconds
	 * are always two digits.
	 */
	public static String stringForTime(final int timeMs, final StringBuilder stringBuilder, final Locale locale) {
		int totalSeconds = timeMs / MILLS_TO_SECONDS;

		int seconds = totalSeconds % SIXTY;
		int minutes = totalSeconds / SIXTY % SIXTY;
		int hours = totalSeconds / (SIXTY * SIXTY);

		Formatter formatter = new Formatter(stringBuilder, locale);
		// The Formatter appends to the caller's builder, so clearing it keeps earlier contents out
		// of the returned text.
		stringBuilder.setLength(0);

		String formatString;
		if (hours > 0) {
			formatString = formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			formatString = formatter.format("%02d:%02d", minutes, seconds).toString();
		}
		formatter.close();
		return formatString;
	}
}
