/*
 * Keeps a boolean table of taken cells beside an inner container that holds the item views. The
 * table changes only through markCellsForView, so callers add an item and mark it, and unmark it
 * before removing it. Placement works in cells: findCellForSpan and isFree read the table,
 * pointToCell and cellToCenterPoint convert between pixels and cells, and the container sizes and
 * places each child from its cell and span. Cell size is the inner size divided by the cell count,
 * and setGridSize clears the items and the table together.
 */
package com.android.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One home-screen page, or the dock: a grid of cells whose items sit in an inner container,
 * each over the cells its LayoutParams name.
 */
public class CellLayout extends ViewGroup {

    private int mCountX;
    private int mCountY;
    /**
     * Indexed [x][y]; true where an item marked its cells, rebuilt empty by setGridSize.
     */
    private boolean[][] mOccupied;
    /**
     * The only direct child: item views live here, so an item's getParent() is this container, not
     * the CellLayout.
     */
    private final ItemsContainer mItems;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new ItemsContainer(context);
        addView(mItems);
        // A 4 by 4 grid until a caller such as the dock sets its own size.
        setGridSize(4, 4);
    }

    /** A new, empty grid of that size. */
    public void setGridSize(int countX, int countY) {
        // Items go with the old table, since their cell positions may lie outside the new grid.
        mItems.removeAllViews();
        mCountX = countX;
        mCountY = countY;
        mOccupied = new boolean[countX][countY];
        requestLayout();
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    /**
     * Adds an item over the cells its params name, when they are inside the grid; with
     * markCells they are then taken.
     */
    public boolean addViewToCellLayout(View child, LayoutParams lp, boolean markCells) {
        // Only the bounds are checked, not whether the cells are free. On a 4 by 4 grid, cellX 3
        // with span 2 ends at 5 and is refused.
        if (lp.cellX < 0 || lp.cellY < 0 || lp.cellX + lp.cellHSpan > mCountX || lp.cellY + lp.cellVSpan > mCountY) {
            return false;
        }
        mItems.addView(child, lp);
        if (markCells) {
            markCellsAsOccupiedForView(child);
        }
        return true;
    }

    public void removeItemView(View child) {
        // Unmark first: markCellsForView skips views whose parent isn't the container, so after
        // removeView the cells would stay taken.
        markCellsForView(child, false);
        mItems.removeView(child);
    }

    public void markCellsAsOccupiedForView(View child) {
        markCellsForView(child, true);
    }

    public void markCellsAsUnoccupiedForView(View child) {
        markCellsForView(child, false);
    }

    /** The cell under a point of this layout, kept inside the grid. */
    void pointToCell(int x, int y, int[] result) {
        // Example: left padding 10 and cell width 100 put x = 250 in column 2. Points left of the
        // padding or past the last column clamp to 0 or mCountX - 1, and a zero cell width before
        // layout gives 0.
        result[0] = Math.max(0, Math.min(mCountX - 1, getCellWidth() == 0 ? 0 : (x - getPaddingLeft()) / getCellWidth()));
        result[1] = Math.max(0, Math.min(mCountY - 1, getCellHeight() == 0 ? 0 : (y - getPaddingTop()) / getCellHeight()));
    }

    /** An item's span in this grid: a widget's from its size, at least its minimal one. */
    public void calculateSpans(ItemInfo info) {
        if (info instanceof PendingAddItemInfo) {
            PendingAddItemInfo pending = (PendingAddItemInfo) info;
            // Raised to the minimal span, then capped at the grid: span 1 with minimum 2 on a
            // 4-wide grid becomes 2, and a minimum of 6 becomes 4. Other items keep their spans.
            info.spanX = Math.min(mCountX, Math.max(info.spanX, pending.minSpanX));
            info.spanY = Math.min(mCountY, Math.max(info.spanY, pending.minSpanY));
        }
    }

    private void markCellsForView(View child, boolean occupied) {
        // Null, views held elsewhere and views already removed change nothing.
        if (child == null || child.getParent() != mItems) {
            return;
        }
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // The loops stop at the grid's edge, so a span reaching past it marks only the cells
        // inside.
        for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < mCountX; x++) {
            for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < mCountY; y++) {
                mOccupied[x][y] = occupied;
            }
        }
    }

    /** Finds the first free run of cells for the span, row by row; false when there is none. */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        // With no array given, the cell found goes into a local array and only the return value
        // reaches the caller.
        if (cellXY == null) {
            cellXY = new int[2];
        }
        // Rows are scanned top to bottom, each left to right. On an empty 4 by 4 grid a 2 by 2
        // span gets 0, 0; if only 0, 0 is taken it gets 1, 0.
        for (int y = 0; y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (isFree(x, y, spanX, spanY)) {
                    cellXY[0] = x;
                    cellXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    boolean isFree(int cellX, int cellY, int spanX, int spanY) {
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                // Cells past the grid count as taken, so a span that doesn't fit is never free.
                if (x >= mCountX || y >= mCountY || mOccupied[x][y]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The item covering the cell, or null. */
    public View getChildAt(int cellX, int cellY) {
        // Items are checked in child order, and the first whose span covers the cell is returned.
        for (int i = 0; i < mItems.getChildCount(); i++) {
            View child = mItems.getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (cellX >= lp.cellX && cellX < lp.cellX + lp.cellHSpan
                    && cellY >= lp.cellY && cellY < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    public int getCellWidth() {
        // Integer division drops the remainder: width 410 with padding 5 and 5 over 4 cells gives
        // 100.
        return mCountX == 0 ? 0 : (getWidth() - getPaddingLeft() - getPaddingRight()) / mCountX;
    }

    public int getCellHeight() {
        return mCountY == 0 ? 0 : (getHeight() - getPaddingTop() - getPaddingBottom()) / mCountY;
    }

    /** The centre of a cell, in this layout's coordinates. */
    void cellToCenterPoint(int cellX, int cellY, int[] result) {
        // Example: padding 10, cell width 100 and cellX 2 give 10 + 200 + 50 = 260.
        result[0] = getPaddingLeft() + cellX * getCellWidth() + getCellWidth() / 2;
        result[1] = getPaddingTop() + cellY * getCellHeight() + getCellHeight() / 2;
    }

    /** The distance from a point of this layout to the centre of a cell. */
    public float getDistanceFromCell(float x, float y, int[] cell) {
        int[] center = new int[2];
        cellToCenterPoint(cell[0], cell[1], center);
        return (float) Math.hypot(x - center[0], y - center[1]);
    }

    /** A dropped item is shown again in its cell. */
    public void onDropChild(View child) {
        if (child != null) {
            child.setVisibility(View.VISIBLE);
            // A new layout pass places the view by its current cell LayoutParams.
            child.requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The spec sizes are taken whatever their mode. The container gets exactly the space
        // inside the padding, so its cell size matches getCellWidth and getCellHeight.
        setMeasuredDimension(width, height);
        mItems.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The container's origin is the padded corner, so item positions inside it need no
        // padding.
        mItems.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
    }

    /**
     * Lays the items out over their cells.
     */
    private class ItemsContainer extends ViewGroup {
        ItemsContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int cw = mCountX == 0 ? 0 : width / mCountX;
            int ch = mCountY == 0 ? 0 : height / mCountY;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                // Each child gets exactly its span of cells, whatever its own LayoutParams width
                // and height say.
                child.measure(MeasureSpec.makeMeasureSpec(cw * lp.cellHSpan, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(ch * lp.cellVSpan, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cw = mCountX == 0 ? 0 : (r - l) / mCountX;
            int ch = mCountY == 0 ? 0 : (b - t) / mCountY;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                // Example: cell width 100, cellX 1 and span 2 place the child from 100 to 300 of
                // the container.
                int left = lp.cellX * cw;
                int top = lp.cellY * ch;
                child.layout(left, top, left + cw * lp.cellHSpan, top + ch * lp.cellVSpan);
            }
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // ItemsContainer never reads these base sizes; it sizes each item from its cells.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }

    /**
     * The item being dragged and the page it came from.
     */
    public static final class CellInfo {
        public View cell;
        public int screen;
    }
}
