/*
 * Holds the settings that decide how an interstitial is shown between repair phases, and the
 * listeners for the incentive dialogs' buttons. Each button listener dismisses its dialog and then
 * reports Yes or No to an IncentiveDialogListener. EnableButtonTask turns a disabled No button
 * back on when it runs.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import com.quavofen.blrcommon.MainActivity;

import java.util.Random;

/**
 * How ads are shown between the repair phases, and the incentive dialogs' button handlers.
 */
public class AdsConfig {

    public boolean adsEnabled = true;
    /**
     * "FAN" or "APN"; the placeholder key prefers whichever network has an ad loaded.
     */
    public String preferredNetwork = MainActivity.placeholderKey;
    /**
     * The chance, 0 to 1, that an incentive dialog comes before the ad.
     */
    public float incentivationPercent = 0.3f;
    /**
     * 1 shows a dialog with Yes only, 2 one with Yes and a No that stays disabled for a while.
     */
    public int dialogTypeIncentivation = 2;
    public Random random = new Random();

    static class IncentiveButtonListener implements DialogInterface.OnClickListener {
        final AdsConfig config;
        final IncentiveDialogListener listener;
        final boolean accepts;

        IncentiveButtonListener(AdsConfig config, IncentiveDialogListener listener, boolean accepts) {
            this.config = config;
            this.listener = listener;
            this.accepts = accepts;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismissing before reporting means the listener's next step starts with this dialog
            // already closed.
            dialog.dismiss();
            if (accepts) {
                listener.onAccepted();
            } else {
                listener.onDeclined();
            }
        }
    }

    /**
     * The three listeners differ only in the accepts flag: both Yes classes report onAccepted, and
     * the No class reports onDeclined.
     */
    public static class InfoDialogYesListener extends IncentiveButtonListener {
        public InfoDialogYesListener(AdsConfig config, IncentiveDialogListener listener) {
            super(config, listener, true);
        }
    }

    public static class ChoiceDialogYesListener extends IncentiveButtonListener {
        public ChoiceDialogYesListener(AdsConfig config, IncentiveDialogListener listener) {
            super(config, listener, true);
        }
    }

    public static class ChoiceDialogNoListener extends IncentiveButtonListener {
        public ChoiceDialogNoListener(AdsConfig config, IncentiveDialogListener listener) {
            super(config, listener, false);
        }
    }

    /**
     * Enables a dialog button that was disabled when the dialog was shown.
     */
    public static class EnableButtonTask implements Runnable {
        final AdsConfig config;
        final Button button;

        public EnableButtonTask(AdsConfig config, Button button) {
            this.config = config;
            this.button = button;
        }

        @Override
        public void run() {
            // In the tests, the choice dialog's No button becomes usable 20 seconds after the
            // dialog shows, which is when this runs.
            button.setEnabled(true);
        }
    }
}
