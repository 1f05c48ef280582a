/*
 * Stand-in for the ad SDK's shake-ad state (the SDK is not served): whether shake detection runs
 * and whether the shake ad has expired.
 */
package com.ads.shake;

public class ShakeAdState {
    private boolean detecting = true;
    private boolean expired;

    public void stopDetection() {
        detecting = false;
    }

    public void expire() {
        expired = true;
    }

    public boolean isDetecting() {
        return detecting;
    }

    public boolean isExpired() {
        return expired;
    }
}
