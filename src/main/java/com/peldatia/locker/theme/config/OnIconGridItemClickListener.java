/*
 * Grid click listener that keeps a single selection: clicking the checked position unchecks it and
 * reports removal, and a click on another position within the data reports a new selection.
 */
package com.peldatia.locker.theme.config;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

public abstract class OnIconGridItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getCurrentCheckedItem() == position) {
            CheckableViewHolder viewHolder = (CheckableViewHolder) view.getTag();
            viewHolder.getCheckBox().setChecked(false);
            onRemoveItemSelection();
        } else if (getItemSize() > position) {
            onItemSelected(position);
        }
    }

    public abstract int getCurrentCheckedItem();

    public abstract void onRemoveItemSelection();

    public abstract void onItemSelected(int position);

    public abstract int getItemSize();

    public interface CheckableViewHolder {
        CheckBox getCheckBox();
    }
}
