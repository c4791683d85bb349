/*
 * Builds the cell map as a grid of plain views, one per battery cell, and sizes them as equal
 * squares. setParams creates the cells and sets the column count. sizeCells then finds the largest
 * square side that lets every row and column fit, and onSizeChanged runs it again whenever the
 * grid gets a new size. AnimateCellsPart2Runnable puts every current cell back to the unchecked
 * look.
 */
package com.quavofen.blrcommon;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.mocamocaapps.advancedbatteryliferepair.R;

/**
 * The cell map: a grid of square cells sized so that all of them fit the map.
 */
public class GridLayoutForceSizeCells extends GridLayout {

    static final int CELL_MARGIN_PX = 1;

    public Activity activity;
    public View[] cellViews = new View[0];

    public GridLayoutForceSizeCells(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity; any other context fails this cast.
        activity = (Activity) context;
    }

    /**
     * Makes cellCount cells at once. Before layout width and height are 0, and the cells take
     * their size when the grid is laid out.
     */
    public void setParams(int cellCount, int columns, int width, int height) {
        // Old cells are dropped first, so calling this twice leaves only the new set of cells.
        removeAllViews();
        setColumnCount(columns);
        cellViews = new View[cellCount];
        for (int i = 0; i < cellCount; i++) {
            cellViews[i] = new View(getContext());
            cellViews[i].setBackgroundResource(R.drawable.unckecked_block_shape_new);
            addView(cellViews[i]);
        }
        sizeCells(width, height);
    }

    public int getCellCount() {
        return cellViews.length;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size for the cells must wait until this layout pass is over.
        post(new Runnable() {
            @Override
            public void run() {
                sizeCells(w, h);
            }
        });
    }

    private void sizeCells(int width, int height) {
        int columns = getColumnCount();
        // Rows round up: 250 cells in 15 columns give (250 + 14) / 15 = 17 rows, with the last row
        // partly filled.
        int rows = (cellViews.length + columns - 1) / columns;
        if (width <= 0 || height <= 0 || rows == 0) {
            return;
        }
        // The margins sit outside the side, so each slot is side + 2 px. With 15 columns, 17 rows
        // and a 1050 x 900 grid, min(70, 52) - 2 gives 50 px cells in 52 px slots, and 17 × 52 =
        // 884 fits the height.
        int side = Math.min(width / columns, height / rows) - 2 * CELL_MARGIN_PX;
        for (View cell : cellViews) {
            LayoutParams params = new LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(CELL_MARGIN_PX, CELL_MARGIN_PX, CELL_MARGIN_PX, CELL_MARGIN_PX);
            cell.setLayoutParams(params);
        }
    }

    /**
     * Gives every cell the unchecked look before a scan.
     */
    public static class AnimateCellsPart2Runnable implements Runnable {
        final GridLayoutForceSizeCells grid;

        public AnimateCellsPart2Runnable(GridLayoutForceSizeCells grid) {
            this.grid = grid;
        }

        @Override
        public void run() {
            // Reads cellViews when it runs, so it resets whatever cells the grid holds at that
            // moment; it touches views, so it must run on the UI thread.
            for (View cell : grid.cellViews) {
                cell.clearAnimation();
                cell.setBackgroundResource(R.drawable.unckecked_block_shape_new);
            }
        }
    }
}
