/*
 * Keeps the problems of one cell map as a list and derives each cell's state from it. addProblems
 * appends random problems. getCellState folds all problems at one index into a single state. The
 * counts walk every cell through getCellState, so they count cells rather than problems.
 */
package unnamed;

import com.quavofen.blrstatic.Problem;
import com.quavofen.blrstatic.RepairBatteryFragment.CELL_STATE;

import java.util.ArrayList;
import java.util.Random;

/**
 * The problems found on a map of cellCount cells. A cell may hold more than one problem.
 */
public class ProblemSet {

    public ArrayList<Problem> problems = new ArrayList<Problem>();
    public ArrayList<Problem> fixedProblems = new ArrayList<Problem>();
    public Random random = new Random();
    public int minProblems = 2;
    public int maxProblems = 10;
    public float floatingProblemsPart = 0.0f;
    private final int cellCount;

    public ProblemSet(int cellCount) {
        this.cellCount = cellCount;
    }

    /**
     * Adds n problems at random cells, each low charge or inactive.
     */
    public void addProblems(int n) {
        for (int i = 0; i < n; i++) {
            CELL_STATE state = random.nextBoolean() ? CELL_STATE.Inactive : CELL_STATE.LowCharge;
            // cellCount must be above 0 whenever n is, since nextInt rejects a bound of 0; indexes
            // fall from 0 to cellCount - 1 and may repeat.
            problems.add(new Problem(random.nextInt(cellCount), state));
        }
    }

    /**
     * An inactive problem outweighs a low charge one at the same cell.
     */
    public CELL_STATE getCellState(int index) {
        // With low(3), low(3) and inactive(3), cell 3 is Inactive whatever the order; a cell
        // without problems stays Ok.
        CELL_STATE state = CELL_STATE.Ok;
        for (Problem problem : problems) {
            if (problem.getCellIndex() == index) {
                if (problem.getState() == CELL_STATE.Inactive) {
                    return CELL_STATE.Inactive;
                }
                state = CELL_STATE.LowCharge;
            }
        }
        return state;
    }

    public int getLowChargeCount() {
        return countCells(CELL_STATE.LowCharge);
    }

    public int getInactiveCount() {
        return countCells(CELL_STATE.Inactive);
    }

    public int getAffectedCellCount() {
        // Counts cells, not problems: low(3), inactive(3) and low(5) give 1 + 1 = 2. Each count
        // runs getCellState on every cell, so the cost is cells times problems.
        return getLowChargeCount() + getInactiveCount();
    }

    private int countCells(CELL_STATE state) {
        int count = 0;
        for (int i = 0; i < cellCount; i++) {
            if (getCellState(i) == state) {
                count++;
            }
        }
        return count;
    }
}
