/*
 * Shows up to three "please rate" notifications, spaced by days since the first recorded call, and
 * keeps its progress in private SharedPreferences. doReminder stores the first-call time once,
 * then tests the 1, 7 and 14 day thresholds in order. For each threshold that has passed and whose
 * prompt is unshown, it sets the static mWhichPrompt and calls showRateNotification, which posts
 * the notification and marks that prompt on the shared editor. Nothing is written until doReminder
 * commits the editor at the end, so showRateNotification relies on its caller to commit.
 */
package com.cyvemex.pugglepupslwp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppReviewReminder {
    /**
     * Set by doReminder and read by showRateNotification, so showRateNotification must not run
     * before doReminder has been called at least once.
     */
    private static Context mContext;
    /**
     * Chooses which prompt flag showRateNotification marks; only 1, 2 and 3 write a flag, and any
     * other value posts the notification without recording it.
     */
    private static int mWhichPrompt;

    protected static final String PREFS_KEY_REVIEW_NOT_SHOW_AGAIN = "dontshowagain";
    private static final String PREFS_KEY_REVIEW_DATE_FIRST_LAUNCH = "date_firstlaunch";
    private static final String PREFS_KEY_REVIEW_PROMPT_1_DISPLAYED = "prompt_1_displayed";
    private static final String PREFS_KEY_REVIEW_PROMPT_2_DISPLAYED = "prompt_2_displayed";
    private static final String PREFS_KEY_REVIEW_PROMPT_3_DISPLAYED = "prompt_3_displayed";
    private static final String APP_TITLE = "Puggle Pups LWP";
    private static final String ACTION_URL = "market://details?id=com.cyvemex.pugglepupslwp";

    private static final float DAYS_UNTIL_PROMPT_1 = 1;
    private static final float DAYS_UNTIL_PROMPT_2 = 7;
    private static final float DAYS_UNTIL_PROMPT_3 = 14;

    public static void doReminder(Context c) {
        mContext = c;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.cyvemex.pugglepupslwp-settings", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean(PREFS_KEY_REVIEW_NOT_SHOW_AGAIN, false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A stored 0 means no first-call time yet, so the first call stores now and the delays
            // count from that call rather than from install.
            Long dateFirstLaunch = sharedPreferences.getLong(PREFS_KEY_REVIEW_DATE_FIRST_LAUNCH, 0);
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                editor.putLong(PREFS_KEY_REVIEW_DATE_FIRST_LAUNCH, dateFirstLaunch);
            }
            // 86400000 milliseconds in a day
            Boolean prompt_1_displayed = sharedPreferences.getBoolean(PREFS_KEY_REVIEW_PROMPT_1_DISPLAYED, false);
            // For example, with a first call at time T and a call at T+2 days, only prompt 1
            // fires, because prompt 2 needs more than T+7 days. A call at T+15 days with nothing
            // shown fires all three in one pass. Each reuses notification id 1001, so the later
            // ones replace the earlier ones, and all three flags are set.
            if (System.currentTimeMillis() > dateFirstLaunch + DAYS_UNTIL_PROMPT_1 * 86400000 && !prompt_1_displayed) {
                mWhichPrompt = 1;
                showRateNotification(editor);
                // The local flag is updated because getBoolean reads the stored preferences, not
                // the uncommitted editor, and the all-shown check below would otherwise miss a
                // prompt shown in this same call.
                prompt_1_displayed = true;
            }
            Boolean prompt_2_displayed = sharedPreferences.getBoolean(PREFS_KEY_REVIEW_PROMPT_2_DISPLAYED, false);
            if (System.currentTimeMillis() > dateFirstLaunch + DAYS_UNTIL_PROMPT_2 * 86400000 && !prompt_2_displayed) {
                mWhichPrompt = 2;
                showRateNotification(editor);
                prompt_2_displayed = true;
            }
            Boolean prompt_3_displayed = sharedPreferences.getBoolean(PREFS_KEY_REVIEW_PROMPT_3_DISPLAYED, false);
            if (System.currentTimeMillis() > dateFirstLaunch + DAYS_UNTIL_PROMPT_3 * 86400000 && !prompt_3_displayed) {
                mWhichPrompt = 3;
                showRateNotification(editor);
                prompt_3_displayed = true;
            }
            // The stop flag is written only after all three prompts have been marked; from then on
            // doReminder does nothing.
            if (prompt_1_displayed && prompt_2_displayed && prompt_3_displayed) {
                editor.putBoolean(PREFS_KEY_REVIEW_NOT_SHOW_AGAIN, true);
            }
            // Commits the first-call time, the prompt flags and the stop flag together,
            // synchronously.
            editor.commit();
        }
    }

    /**
     * Builds a VIEW intent for the store link, posts it as a notification and records which prompt
     * was shown. It writes to the editor passed in but does not commit it.
     */
    public static void showRateNotification(SharedPreferences.Editor editor) {
        int sicon = mContext.getApplicationInfo().icon;

        Intent notifyIntent = new Intent(android.content.Intent.ACTION_VIEW);
        notifyIntent.setData(Uri.parse(AppReviewReminder.ACTION_URL));

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String notifyTitle = "What do you think?";
        String notifyMessage = "Please rate "+AppReviewReminder.APP_TITLE;

        // Uses the application's icon, with the current time as the notification timestamp;
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
        Notification notification = new Notification(sicon, notifyTitle, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        createSimpleNotification(mContext, notifyIntent, notification, AppReviewReminder.APP_TITLE, notifyMessage, mNotificationManager);

        switch (mWhichPrompt) {
            case 1:
                editor.putBoolean(PREFS_KEY_REVIEW_PROMPT_1_DISPLAYED, true);
                break;
            case 2:
                editor.putBoolean(PREFS_KEY_REVIEW_PROMPT_2_DISPLAYED, true);
                break;
            case 3:
                editor.putBoolean(PREFS_KEY_REVIEW_PROMPT_3_DISPLAYED, true);
                break;
        }
    }

    /**
     * Wraps the intent in a PendingIntent with request code 0 and FLAG_CANCEL_CURRENT, so any
     * earlier pending intent is replaced. The fixed id 1001 makes each post replace the previous
     * notification.
     */
    public static void createSimpleNotification(Context context, Intent intent, Notification notification, CharSequence title, String text, NotificationManager nm) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, text, contentIntent);
        int notificationId = 1001;
        nm.notify(notificationId, notification);
    }
}
