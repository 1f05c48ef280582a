/*
 * Stores and reads the time of the last image refresh, in seconds since the epoch, in the app's
 * private shared preferences.
 */
package com.cyvemex.pugglepupslwp;

import android.content.Context;
import android.content.SharedPreferences;

public class SystemPrefs {

	protected static final String PREFERENCE = "com.cyvemex.pugglepupslwp";
	
	protected static final String LAST_IMAGE_REFRESH = "lwp_last_image_refresh_time";
	
	protected static long getLastImageRefreshTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// Returns 0 when no refresh has been recorded yet.
		return prefs.getLong(LAST_IMAGE_REFRESH, 0);
	}
	
	protected static void setLastImageRefreshTime(Context context) {
		long unixTime = System.currentTimeMillis()/1000;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_IMAGE_REFRESH, unixTime);
		// commit writes synchronously, so a read right after this sees the new value.
		editor.commit();
	}
	
}
