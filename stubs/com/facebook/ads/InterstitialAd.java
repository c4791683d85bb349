/*
 * Stand-in for Audience Network's interstitial ad, which no registry here serves. Ad services are
 * not rebuilt: the ad loads at once, and closes as soon as it is shown.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    private InterstitialAdListener listener = null;
    private boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Only dismissal is reported here, unlike Audience Network, which reports the display first.
     */
    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onInterstitialDismissed();
        }
    }
}
