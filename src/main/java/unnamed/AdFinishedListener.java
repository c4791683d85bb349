/*
 * The ad managers' listeners call one of these when an interstitial ends.
 */
package unnamed;

/**
 * Told when an interstitial ad has closed, or could not be shown.
 */
public interface AdFinishedListener {

    void onAdClosed();

    void onAdError();
}
