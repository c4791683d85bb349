/*
 * Runs a battery cell check-and-repair screen. onCreateView builds and caches the layout, shows
 * voltage and temperature, derives a cell count from the device build strings and then calls
 * startRepairFlow. On the first run startRepairFlow shows a countdown that builds the cell map;
 * otherwise it goes straight to prepareProblems and startBlinking, which scans every grid cell on
 * a worker thread and ends with a summary dialog. Choosing to fix calls beginRepair: phase 0
 * repairs about half the problems, showAdThenContinue may show an interstitial, and startPhaseOne
 * repairs the rest. Worker threads post every view change through runOnUiThread, block on
 * pauseLock while the fragment is paused, and share problemSet, which saveState persists through
 * AppData.
 */
package com.quavofen.blrcommon;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.quavofen.blrstatic.AppData;
import com.quavofen.blrstatic.Problem;
import com.quavofen.blrstatic.RepairBatteryFragment.CELL_STATE;
import com.mocamocaapps.advancedbatteryliferepair.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AdFinishedListener;
import unnamed.AdsConfig;
import unnamed.BatteryInfo;
import unnamed.BatteryInfoReader;
import unnamed.CountDownTimerPausable;
import unnamed.FacebookAdManager;
import unnamed.IncentiveDialogListener;
import unnamed.NetworkUtils;
import unnamed.ProblemSet;
import unnamed.StringUtils;

/**
 * Must be hosted by MainActivity, because getAppData and most callbacks cast getActivity() to it.
 */
public class RepairBatteryFragment extends Fragment {

    final String TAG = RepairBatteryFragment.class.getSimpleName();
    /**
     * Holds the running scan or repair thread. startBlinking starts a scan only while this is
     * null, and a repair phase clears it when it finishes normally. The scan shows its summary
     * only if this is still set when the loop ends.
     */
    Thread workerThread = null;
    /**
     * Set once in onCreateView; startBlinking uses the grid's activity field to post the grid's
     * own animation runnable.
     */
    GridLayoutForceSizeCells cellsGrid = null;
    /**
     * Seeded with the current time and shared by the worker threads for repair waits and the fix
     * draw.
     */
    Random random = new Random(System.currentTimeMillis());
    public final int okWaitMs = 1000;
    public final int lowChargeWaitMs = 200;
    public final int minWaitMs = 0;
    /**
     * random.nextInt(randomJitterMs) + 1 yields 1..40 ms.
     */
    public final int randomJitterMs = 40;
    public final float inactiveRatio = 0.7f;
    /**
     * Fraction of problems repaired in phase 0. With 7 problems, (int)(7 * 0.5) = 3 are handled in
     * phase 0 and the remaining 4 in phase 1.
     */
    public final float phaseSplitRatio = 0.5f;
    /**
     * Time each cell spends in the pulsing "checking" state during the scan; a 250-cell grid takes
     * about 125 s.
     */
    public final int animationStepMs = 500;
    public final int gridColumns = 12;
    public final int gridRows = 3;
    public final float unusedRatio = 0.9f;
    public final int unusedCountA = 2;
    public final int unusedCountB = 4;
    public final int unusedCountC = 1;
    public final int unusedDurationS = 60;
    /**
     * nextFloat() returns a value in [0, 1), so a comparison with <= 1.0 is always true and every
     * processed problem is moved to fixedProblems.
     */
    public final float fixChance = 1.0f;
    /**
     * Duration of one shrink pass of the cell pulse; REVERSE repeat makes a full pulse 800 ms.
     */
    public final int scaleDurationMs = 400;
    /**
     * One full turn of the rotate animation.
     */
    public final int rotateDurationMs = 1000;
    public final int unusedCountD = 10;


    Animation scaleAnimation = null;
    Animation rotateAnimation = null;
    /**
     * When true, onResume clears it and starts phase 1 over all remaining problems.
     */
    boolean pendingPhaseOne = false;
    /**
     * Cached across onCreateView calls so the grid, animations and running threads keep working
     * with the same views when the fragment view is recreated.
     */
    View rootView = null;
    private CircleProgressView circleView = null;
    /**
     * Stays null until prepareProblems builds it. The worker threads and dialogs read and change
     * its lists, and saveState copies it into AppData.
     */
    ProblemSet problemSet = null;

    /**
     * Guards paused. Workers call waitIfPaused between cells, onPause sets the flag, and onResume
     * clears it and wakes all waiters.
     */
    final Object pauseLock = new Object();
    private boolean paused = false;
    /**
     * Non-null only while the first-run map-building countdown is running; its onFinish sets it
     * back to null.
     */
    CountDownTimerPausable pausableTimer;


    /**
     * Set by computeCellCount to a value from 242 to 281 for a given device string.
     */
    int cellCount = 0;

    /**
     * Base plus an offset of 0..39 gives 242..281 cells.
     */
    final int cellCountBase = 242;
    /**
     * Repair waits: LowCharge cells take 4000 to 6000 ms and Inactive cells 8000 to 10000 ms.
     */
    final int lowChargeBaseMs = 4000;
    final int inactiveBaseMs = 8000;
    final int lowChargeJitterMs = 2000;
    final int inactiveJitterMs = 2000;
    final int statusJitter = 40;

    public RepairBatteryFragment() {
    }

    /**
     * Reads the shared AppData from the host. When the fragment is detached, getActivity() returns
     * null and the field access throws.
     */
    public final AppData getAppData() {
        return ((MainActivity) getActivity()).appData;
    }

    // Derives a stable cell count from the device description
    private void computeCellCount(String cellCountWord) {
        // A polynomial string hash with multiplier 31 and seed 7. For "AB": 7 becomes 65 + 31*7 =
        // 282, then 66 + 31*282 = 8808. 8808 % 40 = 8, so cellCount = 250. The same input always
        // gives the same count.
        int r = 31;
        int result = 7;
        final int len = cellCountWord.length();
        for (int i = 0; i < len; i++) {
            result = cellCountWord.charAt(i) + (r * result);
        }
        // Long strings overflow int and wrap. Flipping a negative sign makes % 40 give 0..39 for
        // every value except Integer.MIN_VALUE, whose negation stays negative.
        if (result < 0) {
            result *= -1;
        }
        int offset = result % 40;

        cellCount = cellCountBase + offset;

    }

    /**
     * Blocks the calling worker while paused. Workers call it only after a whole cell or problem,
     * so a pause takes effect at that boundary and not during a sleep.
     */
    final void waitIfPaused() {
        synchronized (pauseLock) {
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // On interrupt the thread reference is dropped and the loop keeps waiting.
                    // Dropping it is what stops the scan from showing its summary later.
                    workerThread = null;
                }
            }
        }
    }


    /**
     * Touches a view, so it must run on the UI thread; worker threads call it only from posted
     * runnables.
     */
    protected final void setProgress(int incomingProgress) {
        circleView.setValue(incomingProgress);
    }

    /**
     * A null v means the view is already attached and is looked up through the activity, as dialog
     * callbacks do. Otherwise the lookup uses the given root, which works before the root is
     * attached.
     */
    final void hideBatteryImage(View v) {
        View batImageRl = null;
        if (v == null) {
            batImageRl = getActivity().findViewById(R.id.baterryImageLayout);
        } else {
            batImageRl = v.findViewById(R.id.baterryImageLayout);
        }

        batImageRl.setVisibility(View.GONE);
    }

    /**
     * Sizes the grid to cellCount cells with its existing column count, inside the cell map
     * layout's current width and height. Like hideBatteryImage, a null v means the lookup goes
     * through the activity.
     */
    protected final void updateCellGrid(View v, int cellCount) {

        GridLayoutForceSizeCells grid = null;
        RelativeLayout cellMapLayout = null;

        if (v == null) {
            grid = ((GridLayoutForceSizeCells) getActivity().findViewById(R.id.cellsGrid));
            cellMapLayout = ((RelativeLayout) getActivity().findViewById(R.id.cellMapLayout));
        } else {
            grid = ((GridLayoutForceSizeCells) v.findViewById(R.id.cellsGrid));
            cellMapLayout = ((RelativeLayout) v.findViewById(R.id.cellMapLayout));
        }

        grid.setParams(cellCount,
                grid.getColumnCount(),
                cellMapLayout.getWidth(),
                cellMapLayout.getHeight());

    }

    /**
     * Repairs the first howMany problems of problemSet on a new worker thread. Phase 0 then hands
     * off to showAdThenContinue; phase 1 ends with the completion dialog.
     */
    private void runRepairPhase(final int phase, int howMany) {
        // Captures the current set so the running thread keeps working on it even if problemSet is
        // later reassigned.
        final ProblemSet incomingSet = problemSet;
        // Shadows the field with a fresh lookup from rootView. Cell indices from problems index
        // into its cellViews array.
        final GridLayoutForceSizeCells cellsGrid = ((GridLayoutForceSizeCells) rootView.findViewById(R.id.cellsGrid));

        Runnable repairProcessTask = new Runnable() {

            @Override
            public void run() {
                // This total is captured once at phase start and includes problems repaired in
                // earlier phases. Phase 1 progress therefore continues from where phase 0 stopped
                // instead of restarting at zero.
                final int originalProblems = incomingSet.problems.size() + incomingSet.fixedProblems.size();
                try {

                    for (int i = 0; i < howMany; i++) {
                        // Problems are always taken from the head of the list. howMany must not
                        // exceed problems.size() at phase start, or get(0) throws and the generic
                        // catch below ends the phase before saveState and the next step.
                        final int index = incomingSet.problems.get(0).getCellIndex();
                        // getCellIndex must be below the grid's cell count, or the array access
                        // throws and the generic catch below ends the phase.
                        final View view = cellsGrid.cellViews[index];
                        // Read before the problem is removed, so the wait time and the drawable
                        // used when a problem stays unfixed both come from the cell's original
                        // problem type.
                        final CELL_STATE state = incomingSet.getCellState(index);

                        // Marks the cell as being checked and starts the pulse. scaleAnimation is
                        // one instance shared by every cell, so only one cell pulses at a time.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.startAnimation(scaleAnimation);
                                view.setBackgroundResource(R.drawable.checking_block_shape);
                            }
                        });

                        int sleepTime = 0;

                        // Inactive waits nextFloat()*2000 + 8000 ms, for example 0.25 gives 8500
                        // ms. LowCharge waits 4000 to 6000 ms, and any other state waits 0 ms.
                        if (state == CELL_STATE.Inactive) {
                            sleepTime = (int) (random.nextFloat() * inactiveJitterMs + inactiveBaseMs)
                                    + minWaitMs;
                        } else if (state == CELL_STATE.LowCharge) {
                            sleepTime = (int) (random.nextFloat() * lowChargeJitterMs + lowChargeBaseMs) + minWaitMs;
                        }

                        // If interrupted here, the InterruptedException handler ends the phase
                        // without saving state or moving on.
                        Thread.sleep(sleepTime);
                        boolean probHasBeenFixed = (random.nextFloat() <= fixChance);
                        if (probHasBeenFixed == true) {
                            // Removing index 0 is what moves the loop on to the next problem on
                            // the following iteration.
                            Problem fixedProb = incomingSet.problems.get(0);
                            incomingSet.problems.remove(0);
                            incomingSet.fixedProblems.add(fixedProb);
                        }

                        // Reads probHasBeenFixed, which is effectively final and so can be
                        // captured by this inner class.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stops the shared pulse on this cell before its final background
                                // is set.
                                scaleAnimation.reset();
                                view.clearAnimation();

                                if (probHasBeenFixed) {
                                    view.setBackgroundResource(R.drawable.ok_block_shape_new);
                                } else {
                                    // Unfixed cells fall back to their pre-repair state drawable,
                                    // with Ok and unknown states shown as ok.
                                    int drawable = R.drawable.ok_block_shape_new;

                                    switch (state) {
                                        case Checking:
                                            drawable = R.drawable.checking_block_shape;
                                            break;
                                        case Inactive:
                                            drawable = R.drawable.inactive_block_shape_new;
                                            break;
                                        case NotChecked:
                                            drawable = R.drawable.unckecked_block_shape_new;
                                            break;
                                        case Ok:
                                            break;
                                        case LowCharge:
                                            drawable = R.drawable.low_block_shape_new;
                                            break;
                                        default:
                                            break;

                                    }

                                    view.setBackgroundResource(drawable);
                                }

                                // Rounds up from fixed over the total captured at phase start. For
                                // 7 problems, 3 fixed in phase 0 gives ceil(42.86) = 43%. Phase 1
                                // starts from 4 + 3 = 7, so its first fix shows ceil(57.14) = 58%.
                                int percentage = ((int) Math.ceil((float) (incomingSet.fixedProblems.size() * 100)
                                        / (float) (originalProblems)));
                                setProgress(percentage);
                            }

                        });

                        // Pause check after each problem, so onPause holds the repair between
                        // cells.
                        waitIfPaused();

                    }

                    // Persists the remaining problems, so repaired ones are not loaded again by
                    // prepareProblems.
                    saveState();
                    // Only phase 1 ends with the result dialog; phase 0 goes on to the ad step,
                    // which leads into phase 1.
                    if (phase == 1) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveState();

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setCancelable(false);
                                alertDialog.setTitle("Information");
                                String msgAllProbsFixed = getString(R.string.congratulations_fixed);
                                String msgNotAllProbFixed = getString(R.string.not_all_problems_fixed);
                                // Uses the not-all-fixed message whenever any problem is still in
                                // the list.
                                msgAllProbsFixed = (incomingSet.problems.size() != 0) ? msgNotAllProbFixed : msgAllProbsFixed;
                                alertDialog.setMessage(msgAllProbsFixed);

                                alertDialog.setCancelable(false);
                                alertDialog.setInverseBackgroundForced(true);
                                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        // The rating prompt appears only until the user answers
                                        // yes. Answering no leaves the flag unset, so the prompt
                                        // returns after the next completed repair.
                                        if (getAppData().getVoted() == false)
                                        {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                            alertDialog.setTitle(getResources().getString(R.string.vote));
                                            String msg = getResources().getString(R.string.gplay_vote);
                                            alertDialog.setMessage(msg).setCancelable(false)
                                                    .setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            MainActivity activity = (MainActivity) getActivity();

                                                            final String packageName = activity.getPackageName();
                                                            final Context context = getActivity();

                                                            final String URL_TO_MARKET = "market://details?id=";
                                                            final String URL_TO_NON_MARKET = "http://play.google.com/store/apps/details?id=";

                                                            // Tries the store app's market scheme first. If no
                                                            // app handles it, ActivityNotFoundException falls
                                                            // back to the web listing.
                                                            try {
                                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TO_MARKET + packageName)));
                                                            } catch (ActivityNotFoundException anfe) {
                                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TO_NON_MARKET + packageName)));
                                                            }

                                                            // The voted flag lives in AppData, so saveState's
                                                            // serialize call persists it along with the problem
                                                            // list.
                                                            getAppData().setVoted(true);
                                                            saveState();

                                                            dialog.cancel();
                                                            ((MainActivity) getActivity()).showFragment(new StatsFragment());

                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            ((MainActivity) getActivity()).showFragment(new StatsFragment());
                                                            dialog.cancel();
                                                        }
                                                    })
                                                    .show();


                                        } else {
                                            ((MainActivity) getActivity()).showFragment(new StatsFragment());
                                        }

                                    }
                                });

                                AlertDialog dialog = alertDialog.create();
                                dialog.show();
                            }
                        });
                    } else {
                        showAdThenContinue();
                    }
                    // Cleared only on the normal path, which lets a later startBlinking start a
                    // new scan.
                    workerThread = null;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. workerThread is left set, so startBlinking will
                    // not start a new scan.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other failure, such as a detached activity or a bad cell index, is
                    // printed and ends the phase without saving.
                    e.printStackTrace();
                }

            }
        };

        // The new thread replaces the scan thread in workerThread for the duration of the repair.
        workerThread = new Thread(repairProcessTask);
        workerThread.start();

    }

    /**
     * Splits the problems into two phases. With 7 problems, phase 0 repairs 3. With 1 problem,
     * (int)(0.5) = 0, so phase 0 is skipped and the flow goes straight to the ad step and then
     * phase 1. With none, nothing happens.
     */
    final void beginRepair(ProblemSet incomingSet) {
        // Resets the shared pulse left over from the scan before repair starts pulsing cells.
        scaleAnimation.reset();

        int phaseZeroFixProblems = (int) (incomingSet.problems.size()
                * phaseSplitRatio);

        int size = incomingSet.problems.size();

        if (size > 0 && phaseZeroFixProblems != 0
                && (size - phaseZeroFixProblems) > 0) {
            setProgress(0);

            runRepairPhase(0, phaseZeroFixProblems);

        } else if (size > 0) {

            showAdThenContinue();

        }

    }

    /**
     * Builds problemSet over the stored cell count, either as a fresh random set or from the saved
     * list plus accumulated new problems, and then persists it.
     */
    final void prepareProblems() {
        ProblemSet mProblemSet = new ProblemSet(getAppData().getCellCount());

        // Build a fresh set of problems
        if (getAppData().getCreateFullSetOfProblems() == true) {
            // Picks a count from minProblems to maxProblems inclusive. With min 3 and max 10,
            // nextInt(8) returns 0..7, giving 3..10. A result of 0 or less is raised to 1.
            int numProblems = mProblemSet.random
                    .nextInt(mProblemSet.maxProblems - mProblemSet.minProblems + 1)
                    + mProblemSet.minProblems;
            mProblemSet.addProblems(numProblems <= 0 ? 1 : numProblems);

            // Cleared so later runs reuse and grow the saved list instead of starting over.
            getAppData().setCreateFullSetOfProblems(false);

        } else {
            // We use data we have in memory
            mProblemSet.problems = (ArrayList<Problem>) getAppData().getProblems()
                    .clone();
            // Fractional problems carried over from earlier runs; the activity's randomOffset is
            // added, with negative offsets counted as 0.
            mProblemSet.floatingProblemsPart = getAppData().getFloatingProblemsPart();

            final float currentContrib = ((MainActivity) getActivity()).randomOffset <= 0.0f ? 0.0f
                    : ((MainActivity) getActivity()).randomOffset;

            mProblemSet.floatingProblemsPart = mProblemSet.floatingProblemsPart + currentContrib;

            // Whole value
            if (mProblemSet.floatingProblemsPart > 1.0f) {
                // Whole part becomes new problems and the fraction is kept. For example, 0.6 + 0.7
                // = 1.3 adds 1 and keeps 0.3. A total of exactly 1.0 is not above 1, so it keeps
                // accumulating.
                int newProbsToAdd = ((int) mProblemSet.floatingProblemsPart);

                // Clamps to maxProblems and drops the remainder. With 8 saved problems, max 10 and
                // a part of 3.2, only 2 are added and the part is reset to 0.
                if ((mProblemSet.problems.size() + newProbsToAdd) > mProblemSet.maxProblems) {
                    newProbsToAdd = mProblemSet.maxProblems - mProblemSet.problems.size();
                    // Reset Contribution because we have reched limit of
                    // problems
                    mProblemSet.floatingProblemsPart = 0.0f;

                } else {
                    mProblemSet.floatingProblemsPart = mProblemSet.floatingProblemsPart - newProbsToAdd;
                }

                mProblemSet.addProblems(newProbsToAdd);

            }

            ((MainActivity) getActivity()).randomOffset = 0.0f;

        }

        // Published before saving, because saveState reads problemSet.
        problemSet = mProblemSet;

        saveState();
    }

    protected final void showCellMap(View v) {
        RelativeLayout cellMapLayout = null;

        if (v == null) {
            cellMapLayout = ((RelativeLayout) getActivity().findViewById(R.id.cellMapLayout));
        } else {
            cellMapLayout = ((RelativeLayout) v.findViewById(R.id.cellMapLayout));
        }

        cellMapLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Copies the floating part and a clone of the remaining problems into AppData, then writes
     * AppData out. The clone keeps later removals by a worker from changing the stored list.
     * problemSet must be non-null.
     */
    final void saveState() {
        getAppData().setFloatingProblemsPart(problemSet.floatingProblemsPart);
        getAppData().setProblems((ArrayList<Problem>) problemSet.problems.clone());
        getAppData().serialize(getActivity(), MainActivity.getHiddenFolderPaths());
    }

    final void startPhaseOne() {
        // Phase 1 takes every problem still left after phase 0, or all of them when phase 0 was
        // skipped.
        runRepairPhase(1, problemSet.problems.size());
    }

    /**
     * Called from a worker thread or a dialog, so the whole decision runs as a posted UI task.
     * Each path that shows nothing goes straight to startPhaseOne.
     */
    final void showAdThenContinue() {
        Runnable showAdTask = new Runnable() {
            @Override
            public void run() {
                int dialogType = 1;
                MainActivity activity = (MainActivity) getActivity();
                // The placeholder key means no network has been chosen. It stays so when no
                // interstitial is loaded, and then phase 1 starts without an ad.
                String network = MainActivity.placeholderKey;

                // Prefer the configured network, falling back to whichever ad is loaded
                if (activity.adsConfig.preferredNetwork == MainActivity.placeholderKey) {
                    if (activity.facebookAds.interstitialAd.isAdLoaded()) {
                        network = "FAN";
                    } else if (activity.appnextAds.interstitial.isAdLoaded()) {
                        network = "APN";
                    }
                } else if (activity.adsConfig.preferredNetwork.equals("FAN")) {
                    if (activity.facebookAds.interstitialAd.isAdLoaded()) {
                        network = "FAN";
                    } else if (activity.appnextAds.interstitial.isAdLoaded()) {
                        network = "APN";
                    }
                } else if (activity.adsConfig.preferredNetwork.equals("APN")) {
                    if (activity.appnextAds.interstitial.isAdLoaded()) {
                        network = "APN";
                    } else if (activity.facebookAds.interstitialAd.isAdLoaded()) {
                        network = "FAN";
                    }
                }

                if (activity.adsConfig.adsEnabled && network != MainActivity.placeholderKey) {
                    AdsConfig config = activity.adsConfig;
                    // incentivationPercent is compared with nextFloat() in [0, 1), so it acts as a
                    // fraction: 0.3 picks the configured dialog about 30% of the time. Otherwise,
                    // or when it is 0, dialogType 0 shows the ad directly.
                    if (config.incentivationPercent > 0.0) {
                        float nextFloat = config.random.nextFloat();
                        if (nextFloat <= config.incentivationPercent) {
                            if (config.dialogTypeIncentivation == 1) {
                                // dialogType keeps its first value, 1.
                            } else if (config.dialogTypeIncentivation == 2) {
                                dialogType = 2;
                            } else {
                                dialogType = 0;
                            }
                        } else {
                            dialogType = 0;
                        }
                    } else {
                        dialogType = 0;
                    }

                    // Phase 1 starts whether the ad is closed or fails.
                    AdFinishedListener adFinishedListener = new AdFinishedListener() {
                        @Override
                        public void onAdClosed() {
                            startPhaseOne();
                        }

                        @Override
                        public void onAdError() {
                            startPhaseOne();
                        }
                    };

                    // The listener is attached to the chosen network before anything can show its
                    // ad.
                    if (network.equals("FAN")) {
                        FacebookAdManager facebookAds = activity.facebookAds;
                        facebookAds.interstitialAd.setAdListener(
                                new FacebookAdManager.InterstitialListener(facebookAds, adFinishedListener));
                    } else if (network.equals("APN")) {
                        activity.appnextAds.adFinishedListener = adFinishedListener;
                    }

                    final String chosenNetwork = network;
                    // Accepting and declining both show the ad. The dialog listeners created below
                    // forward to these callbacks.
                    IncentiveDialogListener dialogListener = new IncentiveDialogListener() {
                        @Override
                        public void onAccepted() {
                            showAd(chosenNetwork);
                        }

                        @Override
                        public void onDeclined() {
                            showAd(chosenNetwork);
                        }
                    };

                    switch (dialogType) {
                        case 0:
                            showAd(network);
                            break;
                        case 1: {
                            AdsConfig dialogConfig = activity.adsConfig;
                            new AlertDialog.Builder(activity).setTitle(R.string.information)
                                    .setMessage(activity.getResources().getString(R.string.install_application))
                                    .setCancelable(false)
                                    .setPositiveButton(activity.getResources().getString(android.R.string.yes),
                                            new AdsConfig.InfoDialogYesListener(dialogConfig, dialogListener))
                                    .create().show();
                            break;
                        }
                        case 2: {
                            AdsConfig dialogConfig = activity.adsConfig;
                            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.information)
                                    .setMessage(activity.getResources().getString(R.string.install_application))
                                    .setCancelable(false)
                                    .setPositiveButton(activity.getResources().getString(android.R.string.yes),
                                            new AdsConfig.ChoiceDialogYesListener(dialogConfig, dialogListener))
                                    .setNegativeButton(activity.getResources().getString(android.R.string.no),
                                            new AdsConfig.ChoiceDialogNoListener(dialogConfig, dialogListener))
                                    .create();
                            // getButton is called after show(), once the dialog's buttons exist.
                            // The "no" button is disabled at once and re-enabled by
                            // EnableButtonTask 20000 ms later.
                            dialog.show();
                            // The "no" button stays disabled for a while
                            Handler handler = new Handler();
                            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            button.setEnabled(false);
                            handler.postDelayed(new AdsConfig.EnableButtonTask(dialogConfig, button), 20000L);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    startPhaseOne();
                }
            }
        };
        getActivity().runOnUiThread(showAdTask);
    }

    /**
     * Any value other than "FAN" is treated as "APN". The ad is shown only if it is loaded at this
     * moment.
     */
    final void showAd(String currentNetwork) {
        MainActivity ma = ((MainActivity) getActivity());

        if (currentNetwork.equals("FAN")) {
            if (ma.facebookAds.interstitialAd.isAdLoaded())
                ma.facebookAds.interstitialAd.show();

        } else {
            if (ma.appnextAds.interstitial.isAdLoaded())
                ma.appnextAds.interstitial.showAd();
        }
    }

    /**
     * Without a network connection only the activity's dialog is shown and the flow stops. A first
     * run builds the cell map behind a countdown; later runs scan right away.
     */
    final void startRepairFlow() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ((MainActivity) getActivity()).showNoInternetDialog();
        } else {
            if (getAppData().getNeedsCellDiscovery() == true) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());
                // The first-run message differs when the activity reports the FirstExecutionV3
                // execution type.
                String msg = (((MainActivity) getActivity()).executionType == MainActivity.ExecutionType.FirstExecutionV3) ? getResources().getString(
                        R.string.first_checking_execution_V3)
                        : getResources().getString(R.string.first_checking_execution_ever);
                // set dialog message
                alertDialogBuilder
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        hideBatteryImage(null);
                                        getActivity().findViewById(R.id.buildingCellMapLayout).setVisibility(View.VISIBLE);
                                        pausableTimer = new CountDownTimerPausable() {
                                            @Override
                                            public void onFinish() {
                                                // Cleared first so onPause and onResume stop
                                                // managing a finished timer.
                                                pausableTimer = null;

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        getActivity().findViewById(R.id.buildingCellMapLayout).setVisibility(View.GONE);
                                                        showCellMap(null);

                                                        // The cell count is stored before prepareProblems,
                                                        // because ProblemSet is sized from AppData's cell
                                                        // count.
                                                        int numCells = cellCount;
                                                        getAppData().setCellCount(numCells);

                                                        prepareProblems();
                                                        getAppData()
                                                                .setNeedsCellDiscovery(false);

                                                        // Saved again after the discovery flag is cleared;
                                                        // saveState serializes all of AppData, so the flag
                                                        // is persisted too.
                                                        saveState();
                                                        updateCellGrid(null, numCells);

                                                        startBlinking();
                                                    }
                                                });
                                            }

                                        };

                                        pausableTimer.start();
                                        dialog.cancel();

                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            } else {
                // On later runs onCreateView has already sized and shown the grid, so the scan can
                // start directly.
                prepareProblems();
                startBlinking();
            }
        }
    }

    /**
     * Scans every cell on a worker thread, showing each cell's stored state and the progress, then
     * shows either a no-problems dialog or a summary with a fix option. It does nothing while
     * another scan or repair thread is held.
     */
    protected final void startBlinking() {

        rotateAnimation.reset();
        scaleAnimation.reset();

        if (workerThread == null) {
            // Posts the grid's own animation runnable through the grid's activity field.
            this.cellsGrid.activity.runOnUiThread(new GridLayoutForceSizeCells.AnimateCellsPart2Runnable(this.cellsGrid));
            final GridLayoutForceSizeCells cellsGrid = ((GridLayoutForceSizeCells) rootView.findViewById(R.id.cellsGrid));
            // These locals shadow the fields; the loop bound comes from the grid, not from the
            // computed cellCount.
            final int cellCount = cellsGrid.getCellCount();

            Runnable blinkProcessTask = new Runnable() {

                @Override
                public void run() {

                    try {
                        final ProblemSet problSet = problemSet;

                        // Each cell pulses for animationStepMs and then shows its state.
                        for (int i = 0; i < cellCount; i++) {
                            final int index = i;
                            final View view = cellsGrid.cellViews[index];

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setBackgroundResource(R.drawable.checking_block_shape);
                                    view.startAnimation(scaleAnimation);
                                }
                            });

                            Thread.sleep(animationStepMs);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // State is looked up on the UI thread when the cell is
                                    // revealed.
                                    CELL_STATE st = problSet.getCellState(index);
                                    int drawable = R.drawable.ok_block_shape_new;

                                    switch (st) {
                                        case Checking:
                                            drawable = R.drawable.checking_block_shape;
                                            break;
                                        case Inactive:
                                            drawable = R.drawable.inactive_block_shape_new;
                                            break;
                                        case NotChecked:
                                            drawable = R.drawable.unckecked_block_shape_new;
                                            break;
                                        case Ok:
                                            break;
                                        case LowCharge:
                                            drawable = R.drawable.low_block_shape_new;
                                            break;
                                        default:
                                            break;

                                    }

                                    view.setBackgroundResource(drawable);
                                    scaleAnimation.reset();
                                    view.clearAnimation();

                                    // Progress is index over count, rounded. With 250 cells, index
                                    // 125 shows 50%, and the last index, 249, shows round(99.6) =
                                    // 100%.
                                    float progressPct = ((float) index) / ((float) cellCount);

                                    setProgress(Math.round(progressPct * 100));

                                    int randomMs = (random.nextInt(randomJitterMs) + 1);
                                    int sleepTime = 0;

                                    if (st == CELL_STATE.LowCharge) {
                                        sleepTime = (lowChargeWaitMs - randomMs) + minWaitMs;
                                    } else if (st == CELL_STATE.Ok) {
                                        sleepTime = (okWaitMs - randomMs) + minWaitMs;
                                    } else if (st == CELL_STATE.Inactive) {
                                    }

                                }

                            });

                            // Pause check after each cell so onPause holds the scan between cells.
                            waitIfPaused();

                        }

                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and falls through to the summary check
                        // below.
                        Thread.currentThread().interrupt();
                    }

                    // Skipped when waitIfPaused was interrupted and cleared the thread reference.
                    if (workerThread != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                final ProblemSet incomingProblemSet = problemSet;
                                final GridLayoutForceSizeCells cellsGrid = ((GridLayoutForceSizeCells) rootView.findViewById(R.id.cellsGrid));
                                final int cellCount = cellsGrid.getCellCount();

                                // An empty list ends at the stats screen after an information
                                // dialog.
                                if (incomingProblemSet.problems.size() == 0) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setCancelable(false);
                                    alertDialog.setTitle(R.string.information);
                                    String msg = getString(R.string.no_problems_found);
                                    alertDialog.setMessage(msg);

                                    alertDialog.setCancelable(false);
                                    alertDialog.setInverseBackgroundForced(true);
                                    alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            ((MainActivity) getActivity()).showFragment(new StatsFragment());
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog dialog = alertDialog.create();
                                    dialog.show();
                                } else {
                                    String title = getString(R.string.test_summary);
                                    String positiveText = "";
                                    // Healthy means neither low nor inactive. With 250 cells, 5
                                    // low and 3 inactive, 242 are healthy and fixable is true.
                                    // With no low or inactive cells, the positive button only
                                    // leads to the stats screen.
                                    final int totalHealthy = cellCount - incomingProblemSet.getLowChargeCount() - incomingProblemSet.getInactiveCount();
                                    final boolean fixable = (totalHealthy != cellCount);

                                    positiveText = (!fixable) ? getString(android.R.string.ok) : getString(R.string.fix_problems);

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(title)
                                            .setCancelable(false)
                                            .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    if (fixable) {
                                                        beginRepair(incomingProblemSet);
                                                    } else {
                                                        ((MainActivity) getActivity()).showFragment(new StatsFragment());
                                                        dialog.dismiss();
                                                    }

                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MainActivity) getActivity()).showFragment(new StatsFragment());
                                                    dialog.dismiss();
                                                }
                                            });


                                    // The summary layout is inflated into this frame, which is the
                                    // dialog's custom view.
                                    FrameLayout fl = new FrameLayout(getActivity());
                                    fl.setLayoutParams(new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT));

                                    alertDialog.setView(fl);

                                    AlertDialog dialog = alertDialog.create();
                                    LayoutInflater inflater = getActivity().getLayoutInflater();
                                    View dialoglayout = inflater.inflate(R.layout.text_dialog_summary, fl);

                                    TextView detectedProbsTv = (TextView) dialoglayout.findViewById(R.id.dectedProblemsText);
                                    String text = (String) detectedProbsTv.getText();

                                    // Replaces "#" placeholders in the layout text with the
                                    // problem count and the affected cell count.
                                    text = StringUtils.replacePlaceholders(text, "#", "" + incomingProblemSet.problems.size(),
                                            "" + incomingProblemSet.getAffectedCellCount());

                                    detectedProbsTv.setText(text);

                                    TextView inactiveCellsTv = (TextView) dialoglayout.findViewById(R.id.inactiveCellsTv);
                                    TextView lowChargeTv = (TextView) dialoglayout.findViewById(R.id.lowChargeCellTv);
                                    TextView healthyChargeTv = (TextView) dialoglayout.findViewById(R.id.healthyCellsTv);

                                    // Percentages are truncated. For example, 3 of 250 cells gives
                                    // 1.2, which becomes 1%.
                                    int percLowCharge = ((int) ((float) (incomingProblemSet.getLowChargeCount() * 100) / (float) (cellCount)));
                                    int percInactive = ((int) ((float) (incomingProblemSet.getInactiveCount() * 100) / (float) (cellCount)));
                                    int percHealthy = ((int) ((float) (totalHealthy * 100) / (float) (cellCount)));

                                    // A nonzero count that truncates to 0% is shown as 1%, so 1 of
                                    // 250 reads 1%. Healthy cells get no such bump.
                                    percInactive = (percInactive == 0) ? ((incomingProblemSet.getInactiveCount() != 0) ? 1 : percInactive) : percInactive;
                                    percLowCharge = (percLowCharge == 0) ? ((incomingProblemSet.getLowChargeCount() != 0) ? 1 : percLowCharge) : percLowCharge;

                                    // Appends the count and percentage to the label text from the
                                    // freshly inflated layout, so each dialog gets one suffix.
                                    inactiveCellsTv.setText(inactiveCellsTv.getText() + " (" + incomingProblemSet.getInactiveCount() + "/" + cellCount + ")"
                                            + "  " + percInactive + "%");
                                    lowChargeTv.setText(lowChargeTv.getText() + " (" + incomingProblemSet.getLowChargeCount() + "/" + cellCount + ")" + "  "
                                            + percLowCharge + "%");
                                    healthyChargeTv.setText(healthyChargeTv.getText() + " (" + totalHealthy + "/" + cellCount + ")" + "  "
                                            + percHealthy + "%");

                                    dialog.show();
                                }

                            }
                        });
                    }

                }
            };
            workerThread = new Thread(blinkProcessTask);
            workerThread.start();
        }

    }

    /**
     * The first call builds everything and starts the flow. Later calls return the cached root
     * after removing it from its old parent, because a View can only have one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.repair_battery_tab_material, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.setLayoutParams(params);

            // Fills the voltage and temperature labels once, when the view is first built.
            useBatteryRead(rootView);
            View view = rootView;
            cellsGrid = (GridLayoutForceSizeCells) view
                    .findViewById(R.id.cellsGrid);

            // Shrinks each cell from 0.8 to 0.2 around its centre and back, forever. fillAfter
            // keeps the last frame until the animation is cleared.
            scaleAnimation = new ScaleAnimation(0.8f, 0.2f, 0.8f, 0.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(scaleDurationMs);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimation.setRepeatCount(Animation.INFINITE);

            // An endless spin around the view centre, 0 to 359 degrees, restarting each second.
            rotateAnimation = new RotateAnimation(0.0f, 359.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(rotateDurationMs);
            rotateAnimation
                    .setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);

            circleView = (CircleProgressView) view
                    .findViewById(R.id.circleView);

            // Brand, model and manufacturer are upper-cased and joined, so the same build gives
            // the same cell count on every launch.
            String devInfo = Build.BRAND.toUpperCase() + StringUtils.sanitize(Build.MODEL).toUpperCase()
                    + StringUtils.sanitize(Build.MANUFACTURER).toUpperCase();
            computeCellCount(devInfo);

            // Stays null until startRepairFlow leads to prepareProblems.
            problemSet = null;
            // Returning users see the cell map straight away; first-time users see it after the
            // discovery countdown.
            if (!getAppData().getNeedsCellDiscovery()) {
                hideBatteryImage(view);
                updateCellGrid(view, cellCount);
                showCellMap(view);
            }

            // runOnUiThread runs the action immediately when already on the UI thread, so
            // startRepairFlow executes during this call.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startRepairFlow();
                }
            });
        } else {
            // Detaching lets the container that receives the returned view add it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Shows voltage with two decimals and a "v" suffix, for example 4.1 becomes "4.10v".
     * Temperature is shown with one decimal, for example 31.0 becomes "31.0º".
     */
    private void useBatteryRead(View v) {
        BatteryInfo info = BatteryInfoReader.read(getActivity());

        TextView tv = (TextView) v
                .findViewById(R.id.voltageValueTextView);
        DecimalFormat dfDouble = new DecimalFormat("0.00");
        dfDouble.setMaximumFractionDigits(2);
        tv.setText(dfDouble.format(info.getVoltage()) + "v");

        TextView tempTv = (TextView) v
                .findViewById(R.id.tempValueTextView);
        DecimalFormat dfDoubleTemp = new DecimalFormat("0.0");
        dfDoubleTemp.setMaximumFractionDigits(1);
        tempTv.setText(dfDoubleTemp.format(info.getTemperature()) + "º");

    }

    /**
     * Sets the pause flag under the lock, so workers stop at their next cell or problem boundary.
     * A running discovery timer is cancelled and marked paused; if it is already marked paused,
     * this throws.
     */
    @Override
    public void onPause() {

        synchronized (pauseLock) {
            paused = true;
        }

        if (pausableTimer != null) {
            CountDownTimerPausable timer = pausableTimer;
            if (timer.isPaused) {
                throw new IllegalStateException("CountDownTimerPausable is already in pause state, start counter before pausing it.");
            }
            timer.countDownTimer.cancel();
            timer.isPaused = true;
        }

        super.onPause();
    }


    /**
     * Clears the pause flag and wakes every waiting worker, then calls start() again on an
     * unfinished discovery timer.
     */
    @Override
    public void onResume() {

        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }

        if (pausableTimer != null)
            pausableTimer.start();

        // Runs phase 1 over all remaining problems when it was flagged as pending.
        if (pendingPhaseOne) {
            paused = false;
            pendingPhaseOne = false;
            runRepairPhase(1, problemSet.problems.size());
        }

        super.onResume();
    }

}
