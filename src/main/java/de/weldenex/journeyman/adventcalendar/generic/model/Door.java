package de.weldenex.journeyman.adventcalendar.generic.model;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import de.weldenex.journeyman.adventcalendar.generic.activities.ShowVideo;
import de.weldenex.journeyman.adventcalendar.penguin.R;

import java.util.Calendar;
import java.util.Date;

public class Door {

	private int day;

	public Door(int day) {
		this.day = day;
	}

	/**
	 * Gibt die Nummer des Tür als int aus
	 */
	public int getDayInt() {
		return day;
	}
	
	/**
	 * Öffnet das Fenster für das aktuelle Datum, die dazugehörige URL und die Nummer des Fensters
	 */
	public void execute(Activity context) {
		if (shouldOpen(context)) {
			Intent myIntent = new Intent(context, ShowVideo.class);
			String[] videoUrls = context.getResources().getStringArray(R.array.videourls);
			// Door n gets the n-th entry, else the last one: with 24 entries, door 1 gets
			// videoUrls[0] and door 24 gets videoUrls[23].
			String videoUrl = videoUrls[videoUrls.length - 1];
			if (videoUrls.length >= day) {
				videoUrl = videoUrls[day - 1];
			}
			myIntent.putExtra(ShowVideo.VIDEO_URL, videoUrl);
			myIntent.putExtra(ShowVideo.DOOR_NUMBER, day);
			context.startActivity(myIntent);
		}
	}

	/**
	 * Schaut ob die Tür existiert und schon geöffnet werden kann
	 */
	private boolean shouldOpen(Activity context) {
		// christmasCal keeps the current time of day. Until January 31 of this year every door
		// opens; from then until December only a toast is shown.
		boolean shouldOpen = true;
		Date today = new Date();
		Calendar christmasCal = Calendar.getInstance();
		christmasCal.setTime(today);
		// new year over?
		christmasCal.set(christmasCal.get(Calendar.YEAR), Calendar.JANUARY, 31);
		if (!today.before(christmasCal.getTime())) {
			christmasCal.set(Calendar.MONTH, Calendar.DECEMBER);
			christmasCal.set(Calendar.DAY_OF_MONTH, 1);
			// December started?
			if (today.before(christmasCal.getTime())) {
				Toast.makeText(context, R.string.wait_for_december, Toast.LENGTH_LONG).show();
				shouldOpen = false;
			} else {
				// wait for the day!
				christmasCal.set(Calendar.DAY_OF_MONTH, day);
				// On December 5, door 5 opens but door 6 waits.
				if (today.before(christmasCal.getTime())) {
					Toast.makeText(context, R.string.please_wait, Toast.LENGTH_LONG).show();
					shouldOpen = false;
				}
			}
		}
		return shouldOpen;
	}

}
