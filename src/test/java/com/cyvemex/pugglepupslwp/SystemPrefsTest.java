/*
 * Checks that SystemPrefs returns 0 before any refresh is recorded, and afterwards returns the
 * current time in whole seconds.
 */
package com.cyvemex.pugglepupslwp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemPrefsTest {

    @Test
    public void recordsTheLastImageRefreshInSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, SystemPrefs.getLastImageRefreshTime(app));
        long now = System.currentTimeMillis();
        // Pinning the clock to the same instant makes the stored value exactly now / 1000; for
        // example, 12345 ms would be stored as 12.
        SystemClock.setCurrentTimeMillis(now);

        SystemPrefs.setLastImageRefreshTime(app);

        assertEquals(now / 1000, SystemPrefs.getLastImageRefreshTime(app));
    }
}
