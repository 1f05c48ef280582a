/*
 * Stand-in for the FancyPush push-message SDK (no registry serves it; its service is not rebuilt).
 * It keeps what LWPService hands it and logs the calls, so that onCreateEngine runs.
 */
package com.fancypush.pushnotifications;

import android.content.Context;
import android.util.Log;

public class FancyPushManager {
    private static final String TAG = "FancyPushManager";
    private final Context context;
    private final String appId;

    public FancyPushManager(Context context, String clientKey, String appId, String gcmProjectId) {
        this.context = context;
        this.appId = appId;
    }

    /** Would show a push message that arrived while the app was closed; the stand-in has none. */
    public void displayMessage() {
        Log.i(TAG, "no pending push message for " + context.getPackageName());
    }

    /** Would register with the push service; the stand-in only logs. */
    public void start() {
        Log.i(TAG, "push service stand-in started for app " + appId);
    }
}
