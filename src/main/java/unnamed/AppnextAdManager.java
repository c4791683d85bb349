/*
 * Keeps one Appnext interstitial loading. The constructor starts the first load. A closed ad is
 * reported and followed by a new load, while an error is only reported.
 */
package unnamed;

import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;

/**
 * Keeps one Appnext interstitial loaded and tells adFinishedListener when it closes or fails.
 */
public class AppnextAdManager implements Interstitial.Listener {

    static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    public Interstitial interstitial;
    public AdFinishedListener adFinishedListener = null;

    public AppnextAdManager(Context context) {
        interstitial = new Interstitial(context, PLACEMENT_ID);
        interstitial.setListener(this);
        interstitial.loadAd();
    }

    @Override
    public void onAdClosed() {
        // adFinishedListener must be set before the ad shows, because it is called here directly.
        adFinishedListener.onAdClosed();
        interstitial.loadAd();
    }

    @Override
    public void onError(String message) {
        adFinishedListener.onAdError();
    }
}
