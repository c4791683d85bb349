/*
 * One found problem, fixed at creation: a cell index and its state, saved as part of AppData.
 */
package com.quavofen.blrstatic;

import com.quavofen.blrstatic.RepairBatteryFragment.CELL_STATE;

import java.io.Serializable;

/**
 * One problem at one cell: the cell is either low on charge or inactive.
 */
public class Problem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int cellIndex;
    /**
     * Java serializes an enum by its constant name, so renaming a CELL_STATE constant makes saved
     * problems unreadable.
     */
    private final CELL_STATE state;

    public Problem(int cellIndex, CELL_STATE state) {
        this.cellIndex = cellIndex;
        this.state = state;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public CELL_STATE getState() {
        return state;
    }
}
