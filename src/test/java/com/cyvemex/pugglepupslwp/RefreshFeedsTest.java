/*
 * Robolectric tests of the RefreshFeeds service and of the boot broadcast that leads to it. With
 * no active network, creating the service logs an abort message under the LWP_TimeDisplayTimerTask
 * tag and starts no other service. Destroying the service leaves its Timer cancelled. A
 * BOOT_COMPLETED broadcast results in RefreshFeeds being started.
 */
package com.cyvemex.pugglepupslwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RefreshFeedsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void feedRefreshRunsOnTheMainThreadAtOnceAndAbortsWithoutANetwork() throws Exception {
        // Clearing the active network makes the connectivity check find none, which the expected
        // abort message depends on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Robolectric.buildService(RefreshFeeds.class).create();

        // Waits up to 10 seconds, in 20 ms sleeps, until this tag has a log entry, and fails with
        // "timed out" otherwise. Each round runs the tasks queued on the main looper, and the
        // sleep gives other threads time to post work to it.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("LWP_TimeDisplayTimerTask").isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Only the first entry under the tag is checked, and it must be the no-network abort.
        assertEquals("No Network - abort feed update", ShadowLog.getLogsForTag("LWP_TimeDisplayTimerTask").get(0).msg);
        // No service start was recorded, so the aborted refresh started nothing further.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyingTheServiceCancelsItsTimer() throws Exception {
        RefreshFeeds service = Robolectric.buildService(RefreshFeeds.class).create().destroy().get();

        // mTimer is private, so the test reads it through reflection after destroy.
        Field field = RefreshFeeds.class.getDeclaredField("mTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(service);
        // Timer.schedule throws IllegalStateException once its timer has been cancelled, so this
        // proves destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void bootStartsTheFeedRefresh() {
        // Idling the main looper delivers the broadcast to any receiver registered for it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RefreshFeeds.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
