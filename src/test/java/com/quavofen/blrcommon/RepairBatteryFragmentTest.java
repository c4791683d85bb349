/*
 * Runs the repair screen's flows end to end through MainActivity on Robolectric. Each test writes
 * a chosen AppData to the hidden folders, launches the activity with a fixed random offset, then
 * drives the dialogs and checks views, saved state and ads. The main looper moves only when a test
 * idles it, while the scan and repair workers run on their own threads in real time. So helpers
 * such as realTime and waitFor sleep and idle together and poll until a condition holds. save and
 * saved go through the same AppData code as the app.
 */
package com.quavofen.blrcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mocamocaapps.advancedbatteryliferepair.R;
import com.quavofen.blrstatic.AppData;
import com.quavofen.blrstatic.Problem;
import com.quavofen.blrstatic.RepairBatteryFragment.CELL_STATE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import unnamed.CountDownTimerPausable;
import unnamed.ProblemSet;

/**
 * The repair screen's flows, through MainActivity as it shows them. Scans and repairs sleep in real
 * time (500 ms a cell), so the flows that scan shrink the discovered map to SMALL_MAP cells.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairBatteryFragmentTest {

    /**
     * Twelve cells at 500 ms each keep a full scan to about 6000 ms.
     */
    static final int SMALL_MAP = 12;

    Context context = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = null;
    MainActivity activity = null;

    @Before
    public void sendBatteryBroadcast() {
        // Sticky, so every launch reads the same values: 4200 mV shows as 4.20v and 305 tenths as
        // 30.5º.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
    }

    @After
    public void parkWorkers() {
        // Pausing holds the workers, as the pause test shows, so no scan keeps running into the
        // next test.
        if (controller != null) {
            controller.pause();
        }
    }

    @Test
    public void startShowsTheBatteryReadings() {
        launch(0);
        assertTrue(fragment() instanceof RepairBatteryFragment);
        assertEquals("4.20v", text(R.id.voltageValueTextView));
        assertEquals("30.5º", text(R.id.tempValueTextView));
        // Both ad managers start loading in onCreate, so the ads are already loaded when launch
        // returns.
        assertTrue(activity.facebookAds.interstitialAd.isAdLoaded());
        assertTrue(activity.appnextAds.interstitial.isAdLoaded());
    }

    @Test
    public void noNetworkShowsOnlyTheNoInternetDialog() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(context.getString(R.string.no_internet), shadowOf(dialog()).getMessage());
        // Without a network, neither the countdown nor a worker is created.
        assertEquals(null, repairFragment().pausableTimer);
        assertEquals(null, repairFragment().workerThread);
    }

    @Test
    public void firstDiscoveryBuildsTheMapSavesAndScans() {
        launch(0);
        assertEquals(context.getString(R.string.first_checking_execution_ever), shadowOf(dialog()).getMessage());
        // Accepting the first-launch dialog starts discovery: the battery image hides and the
        // building view shows.
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.baterryImageLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buildingCellMapLayout).getVisibility());
        // Just before the 10 s countdown ends, the map is still hidden; 1000 ms more carries the
        // countdown past its end.
        idleFor(CountDownTimerPausable.DISCOVERY_MS - 500);
        assertEquals(View.GONE, activity.findViewById(R.id.cellMapLayout).getVisibility());
        idleFor(1000);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cellMapLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buildingCellMapLayout).getVisibility());
        int cells = grid().getCellCount();
        // No discover() here, so the map keeps its own size, and the test accepts 242 to 281
        // cells.
        assertTrue(cells >= 242 && cells <= 281);
        AppData saved = saved();
        assertEquals(cells, saved.getCellCount());
        assertFalse(saved.getNeedsCellDiscovery());
        assertFalse(saved.getCreateFullSetOfProblems());
        ProblemSet set = repairFragment().problemSet;
        // A first launch creates a full set of problems, between minProblems and maxProblems, and
        // saves it at once.
        assertTrue(set.problems.size() >= set.minProblems && set.problems.size() <= set.maxProblems);
        assertEquals(set.problems.size(), saved.getProblems().size());
        assertNotNull(repairFragment().workerThread);
    }

    @Test
    public void laterLaunchGrowsTheStoredProblems() {
        // The stored 0.6 plus the 0.9 offset makes 1.5: the test expects one new problem, going
        // from 2 to 3, and 0.5 carried over, both live and saved.
        save(stored(false, 0.6f, low(3), low(7)));
        launch(0.9f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cellMapLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.baterryImageLayout).getVisibility());
        ProblemSet set = repairFragment().problemSet;
        assertEquals(3, set.problems.size());
        assertEquals(0.5f, set.floatingProblemsPart, 1e-4);
        assertEquals(3, saved().getProblems().size());
        assertEquals(0.5f, saved().getFloatingProblemsPart(), 1e-4);
    }

    @Test
    public void laterLaunchStopsAtMaxProblemsAndDropsTheFraction() {
        int max = new ProblemSet(SMALL_MAP).maxProblems;
        Problem[] problems = new Problem[max - 1];
        Arrays.fill(problems, low(3));
        // With max - 1 problems, 1.9 + 0.9 = 2.8 would add two; the test expects the list capped
        // at max and the fraction dropped to 0.
        save(stored(false, 1.9f, problems));
        launch(0.9f);
        assertEquals(max, repairFragment().problemSet.problems.size());
        assertEquals(0.0f, saved().getFloatingProblemsPart(), 0);
    }

    @Test
    public void scanEndsInTheFilledSummary() {
        // needsCellDiscovery set to true, with saved problems, is the FirstExecutionV3 case in
        // MainActivity.
        save(stored(true, 0, low(3), inactive(7)));
        launch(0);
        assertEquals(MainActivity.ExecutionType.FirstExecutionV3, activity.executionType);
        assertEquals(context.getString(R.string.first_checking_execution_V3), shadowOf(dialog()).getMessage());
        discover();
        // Waits until the scan reaches cell 0 first, so the summary's timeout is counted from that
        // point.
        waitFor(() -> look(0) == R.drawable.checking_block_shape, 5000);
        AlertDialog summary = waitForDialog(R.string.test_summary);

        // 1 of 12 cells is 8.3%, shown as 8%; 10 of 12 is 83.3%, shown as 83%.
        assertEquals("2 problems were detected in 2 cells.", text(summary, R.id.dectedProblemsText));
        assertEquals("Inactive cells (1/12)  8%", text(summary, R.id.inactiveCellsTv));
        assertEquals("Low charge cells (1/12)  8%", text(summary, R.id.lowChargeCellTv));
        assertEquals("Healthy cells (10/12)  83%", text(summary, R.id.healthyCellsTv));
        assertEquals(R.drawable.low_block_shape_new, look(3));
        assertEquals(R.drawable.inactive_block_shape_new, look(7));
        assertEquals(R.drawable.ok_block_shape_new, look(0));
        assertEquals(92, Math.round(progress()));
        assertEquals(context.getString(R.string.fix_problems), summary.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void emptyScanSaysNoProblemsThenOpensStats() {
        // With no stored problems, the scan ends in the information dialog instead of the summary.
        save(stored(true, 0));
        launch(0);
        discover();
        AlertDialog dialog = waitForDialog(R.string.information);
        assertEquals(context.getString(R.string.no_problems_found), shadowOf(dialog).getMessage());
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(fragment() instanceof StatsFragment);
    }

    // Ends in the already-voted branch of the vote.
    @Test
    public void repairWithAdsOffFixesEveryProblemAndSaves() {
        AppData data = stored(true, 0, low(3), low(7));
        data.setVoted(true);
        save(data);
        launch(0);
        // Set after launch but before discovery, so it takes effect before the repair reaches the
        // ad step.
        activity.adsConfig.adsEnabled = false;
        discover();
        tap(waitForDialog(R.string.test_summary), AlertDialog.BUTTON_POSITIVE);
        AlertDialog result = waitForMessage(R.string.congratulations_fixed);

        assertEquals(2, repairFragment().problemSet.fixedProblems.size());
        assertEquals(R.drawable.ok_block_shape_new, look(3));
        assertEquals(R.drawable.ok_block_shape_new, look(7));
        assertEquals(100, Math.round(progress()));
        // The fixed state is already saved by the time the result dialog shows.
        assertEquals(0, saved().getProblems().size());
        tap(result, AlertDialog.BUTTON_POSITIVE);
        assertTrue(fragment() instanceof StatsFragment);
    }

    @Test
    public void adStepShowsTheIncentiveDialogThenTheAdThenPhaseOne() {
        save(stored(true, 0, low(3), low(7)));
        launch(0);
        // 1.0 makes the incentive dialog certain, and type 2 is the dialog with a delayed No
        // button.
        activity.adsConfig.incentivationPercent = 1.0f;
        activity.adsConfig.dialogTypeIncentivation = 2;
        discover();
        tap(waitForDialog(R.string.test_summary), AlertDialog.BUTTON_POSITIVE);
        AlertDialog incentive = waitForMessage(R.string.install_application);

        // The incentive dialog comes after the first problem is fixed, so one of the two is done.
        assertEquals(1, repairFragment().problemSet.fixedProblems.size());
        Button no = incentive.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(no.isEnabled());
        // The No button is still disabled at 19 s and turns on by 20 s.
        idleFor(19000);
        assertFalse(no.isEnabled());
        idleFor(1000);
        assertTrue(no.isEnabled());
        // Declining still goes on to the ad, after which the repair fixes the second problem.
        tap(incentive, AlertDialog.BUTTON_NEGATIVE);
        waitForMessage(R.string.congratulations_fixed);
        assertEquals(2, repairFragment().problemSet.fixedProblems.size());
        // The manager loads the next ad once the shown one is dismissed.
        assertTrue(activity.facebookAds.interstitialAd.isAdLoaded());
    }

    @Test
    public void voteYesOpensTheStorePageAndSavesTheVote() {
        save(stored(true, 0, low(3)));
        launch(0);
        activity.adsConfig.adsEnabled = false;
        discover();
        tap(waitForDialog(R.string.test_summary), AlertDialog.BUTTON_POSITIVE);
        tap(waitForMessage(R.string.congratulations_fixed), AlertDialog.BUTTON_POSITIVE);
        // voted is false here, so the vote dialog follows the result dialog.
        tap(waitForMessage(R.string.gplay_vote), AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(saved().getVoted());
        assertTrue(fragment() instanceof StatsFragment);
    }

    @Test
    public void pauseHoldsTheCountdownAndTheScanUntilResume() throws InterruptedException {
        save(stored(true, 0, low(3)));
        launch(0);
        // Half of the 10 s countdown runs before the pause.
        discover(5000);
        controller.pause();
        // 30 s of looper time while paused does not finish the countdown, so pausing must stop its
        // timer.
        idleFor(30000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buildingCellMapLayout).getVisibility());
        controller.resume();
        // The 5000 ms left plus a 500 ms margin completes the countdown after resume.
        idleFor(5500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cellMapLayout).getVisibility());

        waitFor(() -> scannedCells() > 0, 5000);
        controller.pause();
        // Lets a cell already in progress finish, at 500 ms per cell, before the count is taken,
        // so the next 1500 ms measures only paused time.
        realTime(700);
        int scanned = scannedCells();
        realTime(1500);
        assertEquals(scanned, scannedCells());
        controller.resume();
        waitFor(() -> scannedCells() > scanned, 5000);
    }

    @Test
    public void savedStateIsReadBackByTheNextLaunch() {
        AppData data = stored(false, 0.25f, low(3), inactive(7));
        data.setCellCount(250);
        data.setVoted(true);
        save(data);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(0);

        // Offline, the launch stops at the no-internet dialog, so nothing changes the loaded state
        // before it is checked.
        AppData read = activity.appData;
        assertEquals(MainActivity.ExecutionType.NormalExecution, activity.executionType);
        assertFalse(read.getNeedsCellDiscovery());
        assertFalse(read.getCreateFullSetOfProblems());
        assertTrue(read.getVoted());
        assertEquals(250, read.getCellCount());
        assertEquals(0.25f, read.getFloatingProblemsPart(), 0);
        assertEquals(2, read.getProblems().size());
        assertEquals(7, read.getProblems().get(1).getCellIndex());
        assertEquals(CELL_STATE.Inactive, read.getProblems().get(1).getState());
    }

    void launch(float randomOffset) {
        // create() runs onCreate, which draws its own random offset; overwriting it before start
        // and resume means the flows that run afterwards see the test's value.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        activity.randomOffset = randomOffset;
        controller.start().postCreate(null).resume().visible();
        // Runs the messages already posted, such as the fragment commit and the first dialog.
        idleFor(0);
    }

    /**
     * Taps OK on the discovery dialog and lets the countdown run; the map gets SMALL_MAP cells.
     */
    void discover(long countdownMs) {
        tap(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Set after the tap but while the countdown runs, so the map built when it ends has
        // SMALL_MAP cells.
        repairFragment().cellCount = SMALL_MAP;
        idleFor(countdownMs);
    }

    void discover() {
        discover(CountDownTimerPausable.DISCOVERY_MS);
    }

    static AppData stored(boolean needsCellDiscovery, float floatingPart, Problem... problems) {
        AppData data = new AppData();
        data.setNeedsCellDiscovery(needsCellDiscovery);
        // Kept false so that the given problems are used as they are; only the later-launch tests
        // add to them.
        data.setCreateFullSetOfProblems(false);
        data.setCellCount(SMALL_MAP);
        data.setProblems(new ArrayList<>(Arrays.asList(problems)));
        data.setFloatingProblemsPart(floatingPart);
        return data;
    }

    static Problem low(int cell) {
        return new Problem(cell, CELL_STATE.LowCharge);
    }

    static Problem inactive(int cell) {
        return new Problem(cell, CELL_STATE.Inactive);
    }

    void save(AppData data) {
        // Writes to the same folders MainActivity reads, under Robolectric's external storage
        // directory.
        data.serialize(context, MainActivity.getHiddenFolderPaths());
    }

    static AppData saved() {
        return AppData.deserialize(MainActivity.getHiddenFolderPaths());
    }

    Object fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    RepairBatteryFragment repairFragment() {
        return (RepairBatteryFragment) fragment();
    }

    GridLayoutForceSizeCells grid() {
        return activity.findViewById(R.id.cellsGrid);
    }

    int look(int cell) {
        // Robolectric records the resource id a drawable was created from, so a cell's look is
        // compared by that id.
        return shadowOf(grid().cellViews[cell].getBackground()).getCreatedFromResId();
    }

    int scannedCells() {
        int scanned = 0;
        for (int i = 0; i < grid().getCellCount(); i++) {
            // Cells that are still unchecked or being checked do not count as scanned.
            scanned += (look(i) == R.drawable.unckecked_block_shape_new || look(i) == R.drawable.checking_block_shape) ? 0 : 1;
        }
        return scanned;
    }

    float progress() {
        return ((at.grabner.circleprogress.CircleProgressView) activity.findViewById(R.id.circleView)).getValue();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * A dialog button's listener runs from a message, so the main looper runs after the click.
     */
    static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idleFor(0);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idleFor(long ms) {
        // Advances the paused main looper by ms of virtual time and runs every message due by
        // then; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets real time pass for the workers while the main looper keeps running.
     */
    static void realTime(long ms) throws InterruptedException {
        // Sleeps in 10 ms slices and idles the same amount after each, so UI updates posted by the
        // workers run while they progress.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idleFor(10);
        }
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked first, so one that is already true returns at once;
            // otherwise the wait fails with "timed out" once real time passes the limit.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                realTime(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog waitForDialog(int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        // Matches the latest dialog's title; 30 s covers a scan of the small map.
        waitFor(() -> dialog().isShowing() && title.equals(String.valueOf(shadowOf(dialog()).getTitle())), 30000);
        return dialog();
    }

    static AlertDialog waitForMessage(int messageId) {
        String message = RuntimeEnvironment.getApplication().getString(messageId);
        // Messages get the longer 40 s, which covers the repair steps that come before these
        // dialogs.
        waitFor(() -> dialog().isShowing() && message.equals(String.valueOf(shadowOf(dialog()).getMessage())), 40000);
        return dialog();
    }
}
