/*
 * Stand-in for the Crittercism crash reporter (no crash reports are sent from here): init only
 * logs that the reporter was initialised.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

	public static void init(Context context, String appId) {
		Log.i("Crittercism", "crash reporter initialised for " + context.getPackageName());
	}
}
