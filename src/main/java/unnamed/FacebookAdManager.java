/*
 * Keeps one Audience Network interstitial loading. The constructor starts the first load.
 * InterstitialListener links the ad's events to an AdFinishedListener: a dismissed ad is reported
 * and the next load starts, while an error is reported without a new load.
 */
package unnamed;

import android.content.Context;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Keeps one Audience Network interstitial loaded.
 */
public class FacebookAdManager {

    static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    public InterstitialAd interstitialAd;

    public FacebookAdManager(Context context) {
        interstitialAd = new InterstitialAd(context, PLACEMENT_ID);
        interstitialAd.loadAd();
    }

    /**
     * Reports the ad's end to listener; once the ad is dismissed the next one is loaded.
     */
    public static class InterstitialListener implements InterstitialAdListener {
        final FacebookAdManager manager;
        final AdFinishedListener listener;

        public InterstitialListener(FacebookAdManager manager, AdFinishedListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onInterstitialDismissed() {
            listener.onAdClosed();
            // Reloads through the manager's current interstitialAd, so the next show finds a fresh
            // ad; the tests see it loaded again after the ad step.
            manager.interstitialAd.loadAd();
        }

        @Override
        public void onError(String message) {
            listener.onAdError();
        }
    }
}
