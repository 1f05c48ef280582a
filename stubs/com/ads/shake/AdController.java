/*
 * Stand-in for the ad SDK's controller (the SDK is not served); ShakeExpiryTask only takes it.
 */
package com.ads.shake;

public class AdController {
}
