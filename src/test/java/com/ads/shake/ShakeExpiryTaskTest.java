/*
 * Runs a ShakeExpiryTask once, directly on the test thread, over a new ShakeAdState and a new
 * AdController. It then checks that the state no longer detects and is expired.
 */
package com.ads.shake;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShakeExpiryTaskTest {

    @Test
    public void runStopsDetectionAndExpiresTheShakeAd() {
        ShakeAdState state = new ShakeAdState();

        new ShakeExpiryTask(state, new AdController()).run();

        assertFalse(state.isDetecting());
        assertTrue(state.isExpired());
    }
}
