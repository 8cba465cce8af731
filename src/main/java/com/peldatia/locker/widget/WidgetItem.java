package com.peldatia.locker.widget;

import android.content.Context;
import android.util.SparseArray;

/**
 * A widget view carrying its personalized item keys and values, keyed by item id.
 */
public interface WidgetItem {

	/**
	 * Called once the keys and values are set.
	 */
	void initialized(Context context);

	String getItemKey(int itemId);

	/**
	 * Keys are indexed by item id, the same ids that getItemValue takes.
	 */
	SparseArray<String> getItemKeys();

	void setItemKeys(SparseArray<String> itemKeys);

	void setItemValues(SparseArray<String> itemValues);

	String getItemValue(int itemId);

	String getItemValue(int itemId, String defaultValue);
}
