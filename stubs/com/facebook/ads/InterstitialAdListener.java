/*
 * Stand-in for Audience Network's interstitial listener (see InterstitialAd.java).
 */
package com.facebook.ads;

public interface InterstitialAdListener {

    void onInterstitialDismissed();

    /**
     * Audience Network passes an Ad and an AdError here, not a string.
     */
    void onError(String message);
}
