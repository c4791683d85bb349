/*
 * AdsConfig's button listeners report the pressed button here after dismissing the dialog.
 */
package unnamed;

/**
 * Told which button of an incentive dialog was pressed.
 */
public interface IncentiveDialogListener {

    void onAccepted();

    void onDeclined();
}
