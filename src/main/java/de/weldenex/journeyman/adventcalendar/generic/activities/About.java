/*
 * Activity whose only content is a TextView built in code that shows the about_text string
 * resource, so it needs no layout file.
 */
package de.weldenex.journeyman.adventcalendar.generic.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.weldenex.journeyman.adventcalendar.penguin.R;

/**
 * Shows a short text about the app.
 */
public class About extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.about_text);
		setContentView(text);
	}

}
