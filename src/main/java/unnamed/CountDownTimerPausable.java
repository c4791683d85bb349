/*
 * Lets a countdown stop and start again from where it was: every tick stores the time left, and
 * start() builds a new timer from that time.
 */
package unnamed;

import android.os.CountDownTimer;

/**
 * The cell discovery countdown. The owner pauses it by cancelling countDownTimer and setting
 * isPaused; start() then goes on over the time that was left.
 */
public abstract class CountDownTimerPausable {

    public static final long DISCOVERY_MS = 10000L;
    static final long TICK_MS = 100L;

    public CountDownTimer countDownTimer = null;
    public boolean isPaused = true;
    long millisLeft = DISCOVERY_MS;

    public CountDownTimerPausable() {
    }

    public final void start() {
        // A CountDownTimer cannot be resumed, so each start builds a new one: paused with 4200 ms
        // left, the next start counts 4200 ms, ticking every 100 ms.
        countDownTimer = new CountDownTimer(millisLeft, TICK_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisLeft = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Zero is stored before the subclass runs, so a later start() finishes at once.
                millisLeft = 0;
                CountDownTimerPausable.this.onFinish();
            }
        };
        countDownTimer.start();
        isPaused = false;
    }

    public abstract void onFinish();
}
