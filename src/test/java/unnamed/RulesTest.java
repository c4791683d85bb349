/*
 * Checks under Robolectric how a ProblemSet ranks and counts cell states, where generated problems
 * land, how StringUtils fills placeholders and cleans names, and that CountDownTimerPausable
 * resumes from its time left after a pause. No test waits in real time: idleFor moves the main
 * looper's clock forward and runs whatever falls due.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavofen.blrstatic.Problem;
import com.quavofen.blrstatic.RepairBatteryFragment.CELL_STATE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rules that the scan, the summary and the discovery countdown rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cellStatesAndCounts() {
        ProblemSet set = new ProblemSet(10);
        set.problems.add(new Problem(1, CELL_STATE.LowCharge));
        set.problems.add(new Problem(2, CELL_STATE.Inactive));
        set.problems.add(new Problem(3, CELL_STATE.LowCharge));
        // Cell 3 holds both states and must read Inactive, so Inactive outranks LowCharge; cell 4
        // holds LowCharge twice.
        set.problems.add(new Problem(3, CELL_STATE.Inactive));
        set.problems.add(new Problem(4, CELL_STATE.LowCharge));
        set.problems.add(new Problem(4, CELL_STATE.LowCharge));

        assertEquals(CELL_STATE.Ok, set.getCellState(0));
        assertEquals(CELL_STATE.LowCharge, set.getCellState(4));
        assertEquals(CELL_STATE.Inactive, set.getCellState(3));
        // Counts are per cell, not per problem: LowCharge covers cells 1 and 4, Inactive covers
        // cells 2 and 3, and four cells are affected in all.
        assertEquals(2, set.getLowChargeCount());
        assertEquals(2, set.getInactiveCount());
        assertEquals(4, set.getAffectedCellCount());
    }

    @Test
    public void addedProblemsLieOnTheMap() {
        ProblemSet set = new ProblemSet(3);
        set.addProblems(60);
        assertEquals(60, set.problems.size());
        for (Problem problem : set.problems) {
            assertTrue(problem.getCellIndex() >= 0 && problem.getCellIndex() < 3);
            assertTrue(problem.getState() == CELL_STATE.LowCharge || problem.getState() == CELL_STATE.Inactive);
        }
        // Each of the 3 cells must get at least one of the 60 problems.
        assertEquals(3, set.getAffectedCellCount());
    }

    @Test
    public void placeholdersTakeTheValuesInOrder() {
        assertEquals("5 problems in 3 cells", StringUtils.replacePlaceholders("# problems in # cells", "#", "5", "3"));
        // Placeholders beyond the values stay as they are, and values beyond the placeholders are
        // dropped.
        assertEquals("5 and #", StringUtils.replacePlaceholders("# and #", "#", "5"));
        assertEquals("none", StringUtils.replacePlaceholders("none", "#", "5"));
        assertEquals("Pixel7", StringUtils.sanitize("Pixel 7!"));
        assertEquals("", StringUtils.sanitize(null));
    }

    @Test
    public void countdownResumesFromTheTimeLeft() {
        final boolean[] finished = {false};
        CountDownTimerPausable timer = new CountDownTimerPausable() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        };
        timer.start();
        idleFor(4000);
        // Pauses by hand after 4 s by cancelling the inner timer and setting the flag, so 30 s of
        // idling must not finish it.
        timer.countDownTimer.cancel();
        timer.isPaused = true;
        idleFor(30000);
        assertFalse(finished[0]);

        timer.start();
        assertFalse(timer.isPaused);
        // Only DISCOVERY_MS minus the 4 s already run remains, so stopping 300 ms short must not
        // finish it, and 600 ms more, 300 ms past the end, must.
        idleFor(CountDownTimerPausable.DISCOVERY_MS - 4000 - 300);
        assertFalse(finished[0]);
        idleFor(600);
        assertTrue(finished[0]);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
