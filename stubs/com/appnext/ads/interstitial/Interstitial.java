/*
 * Stand-in for Appnext's interstitial ad, which no registry here serves. Ad services are not
 * rebuilt: the ad loads at once, and closes as soon as it is shown.
 */
package com.appnext.ads.interstitial;

import android.content.Context;

public class Interstitial {

    public interface Listener {
        void onAdClosed();

        void onError(String message);
    }

    private Listener listener = null;
    private boolean loaded = false;

    /**
     * The placement id is ignored here, unlike Appnext, which requests ads for it.
     */
    public Interstitial(Context context, String placementId) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
