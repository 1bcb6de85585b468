/*
 * Takes a search string and a door number from the intent, looks up a video through
 * YouTubeController and saves its square thumbnail URL to shared preferences under DOOR_NUMBER
 * plus the door number. The calendar grid reads that key to draw the door's image. It then tries
 * the vnd.youtube URI, then the video's default URL, and finally shows a dialog. A failed lookup
 * shows a toast instead, and every path ends by finishing the activity.
 */
package de.weldenex.journeyman.adventcalendar.generic.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.selsavik.androidstdlib.utils.Task;

import de.weldenex.journeyman.adventcalendar.generic.model.YouTubeController;
import de.weldenex.journeyman.adventcalendar.penguin.R;

public class ShowVideo extends SherlockActivity {

	/**
	 * Serves both as the intent extra name and as the prefix of the preference key for the
	 * thumbnail.
	 */
	public static final String DOOR_NUMBER = "DOOR_NUMBER";
	/**
	 * The extra under this name holds the text passed to getURL as searchString.
	 */
	public static final String VIDEO_URL = "VIDEO_URL";
	public static final String ADVENTCALENDAR_PREFS = "AdventcalendarPrefs";

	private String searchString;
	private YouTubeController.Video video;
	private int door;
	private Task getVideoUrl;

	private void getVideo() {
		getVideoUrl = new Task() {

			@Override
			protected Void doInBackground(Void... params) {
				YouTubeController ytc = new YouTubeController();
				video = ytc.getURL(searchString);
				// Only a video with a non-null sqDefault thumbnail is saved; door 5 saves under
				// "DOOR_NUMBER5".
				if ((video != null) && (video.thumbnail != null)) {
					YouTubeController.Thumbnail thumbnail = video.thumbnail;
					if (thumbnail.sqDefault != null) {
						SharedPreferences.Editor prefs = getSharedPreferences(ADVENTCALENDAR_PREFS, MODE_PRIVATE).edit();
						prefs.putString(DOOR_NUMBER + door, video.thumbnail.sqDefault);
						// commit writes to storage before returning, so the grid can read the
						// value on resume.
						prefs.commit();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Skips the player launch and the error once the activity is finishing.
				if (!isFinishing()) {
					if (video == null) {
						showErrorToast();
					} else {
						showVideoInOriginalYouTubeApp();
						super.onPostExecute(result);
					}
				}
			}
		};
		getVideoUrl.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchString = getIntent().getStringExtra(VIDEO_URL);
		// A missing extra gives door 0.
		door = getIntent().getIntExtra(DOOR_NUMBER, 0);
		setContentView(R.layout.waiting);
		getVideo();
	}

	@Override
	protected void onDestroy() {
		// A destroyed screen, such as one recreated by a rotation, neither plays nor shows errors.
		getVideoUrl.cancel(false);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	private void showErrorToast() {
		// Uses the application context, so the toast still shows after finish() closes this
		// activity.
		Toast.makeText(getApplicationContext(), R.string.error_during_loading_the_video, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void showNoYouTubeErrorDialog() {
		AlertDialog.Builder noYouTubeAppDialog = new AlertDialog.Builder(this);
		noYouTubeAppDialog.setTitle(R.string.no_youtube_app_title);
		noYouTubeAppDialog.setMessage(R.string.no_youtube_app_msg);
		noYouTubeAppDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Closes the dialog and the waiting screen together.
				finish();
			}
		});
		noYouTubeAppDialog.show();
	}

	private void showVideoInOriginalYouTubeApp() {
		// Asks an app that handles the vnd.youtube scheme to play the video by its id.
		Intent useYoutubeView = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.id));
		useYoutubeView.putExtra("VIDEO_ID", video.id);
		try {
			startActivity(useYoutubeView);
			finish();
		} catch (ActivityNotFoundException e) {
			try {
				// Fallback: opens the video's default URL with any app that can view it; if none
				// can, the error dialog is shown instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.content.defaultUrl)));
				finish();
			} catch (ActivityNotFoundException e1) {
				showNoYouTubeErrorDialog();
			}
		}
	}

}
