/*
 * Runs the editor's synchronous commit inside a background Task's doInBackground, so the write
 * happens off the calling thread.
 */
package com.selsavik.androidstdlib.utils.preferences;

import android.content.SharedPreferences;

import com.selsavik.androidstdlib.utils.Task;

public class PreferenceUtils {

	/**
	 * Write preferences on a background thread.
	 * 
	 * @param prefs
	 */
	public static void writePreferences(final SharedPreferences.Editor prefs) {
		Task writePreferences = new Task() {
			
			@Override
			protected Void doInBackground(Void... params) {
				prefs.commit();
				return null;
			}
		};
		
		writePreferences.execute();
	}
}
