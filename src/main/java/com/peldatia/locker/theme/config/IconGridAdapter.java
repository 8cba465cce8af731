/*
 * Base adapter for four-column icon grids. It pads the last row with empty cells and paints the
 * cells in a checkerboard. getView uses getItemViewType to choose between the item view and the
 * empty view that the subclass supplies, then colours the cell by its row and column. setData must
 * be called before the grid asks for a count, because the count and item methods all read data.
 */
package com.peldatia.locker.theme.config;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldatia.locker.R;

import java.util.List;

public abstract class IconGridAdapter extends BaseAdapter {
    public static final int GRID_COLS = 4;
    /**
     * View type for positions backed by data; GRID_ITEM_EMPTY marks padding positions past the end
     * of data.
     */
    public static final int GRID_ITEM = 0;
    public static final int GRID_ITEM_EMPTY = 1;
    private int colorClear;
    private int colorOpaque;

    protected List<?> data;

    public IconGridAdapter(Context context) {
        colorClear = context.getResources().getColor(R.color.setting_icon_grid_color_clear);
        colorOpaque = context.getResources().getColor(R.color.setting_icon_grid_color_opacity);
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        int actualSize = data.size();
        // Fills the last row to a multiple of GRID_COLS. For example, 6 icons give 6 % 4 = 2, so 2
        // cells are added and the count is 8. With 8 icons, nothing is added.
        int addColumn = (actualSize % GRID_COLS == 0) ? 0 : GRID_COLS - actualSize % GRID_COLS;
        // Zero icons give a count of 0 rather than an empty padded row, so an empty view attached
        // to the grid can show.
        return actualSize != 0 ? (actualSize + addColumn) : 0;
    }

    public int getActualCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for padding positions.
        return  data.size() > position ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return data.size() > position ? GRID_ITEM : GRID_ITEM_EMPTY;
    }

    @Override
    public int getViewTypeCount() {
        // With two types, the grid never passes a recycled view of one layout to the builder of
        // the other.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (getItemViewType(position) == GRID_ITEM) {
            view = getItemView(position, convertView, parent);
        } else {
            view = getEmptyItemView(convertView, parent);
        }

        drawItemBackground(view, position);

        return view;
    }

    private void drawItemBackground(View view, int pos) {
        int row = pos / GRID_COLS;
        int col = pos % GRID_COLS;

        // Even row+col gets the opaque colour. Position 5 (row 1, col 1) is opaque and position 4
        // (row 1, col 0) is clear, so the colours alternate along rows and columns.
        if ((row + col) % 2 == 0) {
            view.setBackgroundColor(colorOpaque);
        } else {
            view.setBackgroundColor(colorClear);
        }
    }


    abstract protected View getItemView(int position, View convertView, ViewGroup parent);

    abstract protected View getEmptyItemView(View convertView, ViewGroup parent);
}
