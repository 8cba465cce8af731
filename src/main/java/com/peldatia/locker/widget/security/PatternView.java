/*
 * Turns one touch drag over a 3x3 dot grid into an ordered list of shared Cell objects and reports
 * it to an OnPatternListener. onTouchEvent passes each down and move point to handleMove, which
 * hit-tests with detectCell and records cells through addCell. An up or cancel ends the drag and
 * reports the list. onDraw paints from the same list, selected matrix, touch point and display
 * mode, so each state change is followed by invalidate. The listener is called without a null
 * check, so it has to be set before the first touch.
 */
package com.peldatia.locker.widget.security;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 lock-pattern input. A drag joins the cells it passes; the listener hears when the first cell
 * is hit, each added cell and the finished pattern.
 */
public class PatternView extends View {

    /**
     * Opaque ARGB colours: idle dots use COLOR_DOT, while lines and hit dots take the colour of
     * the current display mode.
     */
    private static final int COLOR_DOT = 0xFF9E9E9E;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    /**
     * One cell of the grid; instances are shared, one per position.
     */
    public static class Cell {
        /**
         * The nine instances, indexed [row][column]; the constructor is private and called only
         * here, so cells can be compared by reference.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    /**
     * Colour of the drawn pattern: Correct while drawing and after a right input, Wrong after a
     * wrong one.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * pattern keeps the join order and selected mirrors it for constant-time repeat checks; only
     * addCell adds to them, and clearPattern empties both.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean tactileFeedbackEnabled = true;
    private boolean inStealthMode;
    /**
     * True from the first hit cell of a drag until up, cancel or clearPattern.
     */
    private boolean inProgress;
    /**
     * Last finger point, kept even when it hits no cell, so the trailing line in onDraw follows
     * the finger.
     */
    private float touchX;
    private float touchY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    /**
     * In stealth mode the path and the hit cells are not shown, except after a wrong input.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * Clears the drawn pattern without telling the listener.
     */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        // Resetting the mode here means a Wrong colour lasts until the next touch-down.
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    private float getCellSize() {
        // A third of the smaller content side: 300x420 with 10 px padding all round gives min(280,
        // 400) / 3 ≈ 93.3.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float getCenterX(int column) {
        // Middle of the content area plus one cell per column step: width 300, no padding and cell
        // 100 put column 0 at 150 - 100 = 50.
        return (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f + (column - 1) * getCellSize();
    }

    private float getCenterY(int row) {
        return (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f + (row - 1) * getCellSize();
    }

    /**
     * The cell whose inner circle holds the point, or null.
     */
    private Cell detectCell(float x, float y) {
        // A radius of 0.35 cell keeps the circles apart (70 < 100 for cell 100), so at most one
        // cell matches and a point between dots hits none.
        float hitRadius = getCellSize() * 0.35f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (Math.hypot(x - getCenterX(column), y - getCenterY(row)) < hitRadius) {
                    return Cell.CELLS[row][column];
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
    }

    private void handleMove(float x, float y) {
        touchX = x;
        touchY = y;
        Cell cell = detectCell(x, y);
        // Selected cells are ignored, so crossing one again fires nothing.
        if (cell != null && !selected[cell.row][cell.column]) {
            // onPatternStart fires at the first new cell of a drag, not at touch-down.
            if (!inProgress) {
                inProgress = true;
                onPatternListener.onPatternStart();
            }
            // A straight jump over an unselected cell (e.g. 1 to 3) takes the cell in between too.
            if (!pattern.isEmpty()) {
                Cell last = pattern.get(pattern.size() - 1);
                // Even row and column offsets mean a jump of two in a line or diagonal: (0,0) to
                // (2,2) adds (1,1) first, while (0,0) to (1,2) adds nothing. Java's % gives 0 for
                // -2, so reverse jumps count too.
                if ((cell.row - last.row) % 2 == 0 && (cell.column - last.column) % 2 == 0
                        && !selected[(cell.row + last.row) / 2][(cell.column + last.column) / 2]) {
                    addCell(Cell.CELLS[(cell.row + last.row) / 2][(cell.column + last.column) / 2]);
                }
            }
            addCell(cell);
            if (tactileFeedbackEnabled) {
                // The two flags play the click whatever the view or system setting, which leaves
                // tactileFeedbackEnabled as the only switch.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            // The listener gets the live list, which the next touch-down or clearPattern empties.
            onPatternListener.onPatternCellAdded(pattern);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing and changes no pattern state.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                handleMove(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                handleMove(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag that hit no cell is not reported.
                if (inProgress) {
                    inProgress = false;
                    onPatternListener.onPatternDetected(pattern);
                    invalidate();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = getCellSize();
        // Stealth hides lines and hit highlighting unless the mode is Wrong.
        boolean drawPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (drawPath && !pattern.isEmpty()) {
            pathPaint.setColor(color);
            // setColor also sets alpha, so this call has to follow it to make the lines half
            // transparent.
            pathPaint.setAlpha(128);
            // Width scales with the grid: cell 96 gives 8 px.
            pathPaint.setStrokeWidth(cellSize / 12);
            for (int i = 1; i < pattern.size(); i++) {
                Cell from = pattern.get(i - 1);
                Cell to = pattern.get(i);
                canvas.drawLine(getCenterX(from.column), getCenterY(from.row), getCenterX(to.column), getCenterY(to.row), pathPaint);
            }
            // While drawing, the path follows the finger from the last cell.
            if (inProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(getCenterX(last.column), getCenterY(last.row), touchX, touchY, pathPaint);
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Dots go over the lines; a hit dot has radius cell/6 (16 for cell 96) and an idle
                // one cell/10 (9.6).
                boolean hit = drawPath && selected[row][column];
                dotPaint.setColor(hit ? color : COLOR_DOT);
                canvas.drawCircle(getCenterX(column), getCenterY(row), cellSize / (hit ? 6 : 10), dotPaint);
            }
        }
    }
}
