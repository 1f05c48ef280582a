/*
 * Stand-in for the ad SDK's logger (the SDK is not served): writes to the platform log.
 */
package com.ads.shake;

import android.util.Log;

public class AdLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
