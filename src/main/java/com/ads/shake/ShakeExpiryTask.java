/*
 * Runnable that ends shake-ad detection: when run, it logs the expiry, stops detection on the
 * shared state, then marks that state expired.
 */
package com.ads.shake;

final class ShakeExpiryTask implements Runnable {
    private ShakeAdState shakeState;
    
    ShakeExpiryTask(ShakeAdState shakeState, AdController adController) {
        this.shakeState = shakeState;
    }
    
    @Override
    public final void run() {
        AdLog.i( "LBAdController", "shake ad detection expires");
        shakeState.stopDetection();
        shakeState.expire();
    }
}
