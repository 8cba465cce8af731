/*
 * Parcelable description of one lock-screen widget: its name, class, category, enabled flag and
 * personalized items stored by index. Items are added through appendPersonalizedItem, and
 * getItemKeys derives an index-to-key map from them.
 */
package com.peldatia.locker.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class Widget implements Parcelable {

	public static final String WIDGET_CATEGORY = "category";
	public static final String WIDGET_NAME = "name";
	public static final String ENABLED = "enabled";

	public static final String WIDGET_CLASS = "class";

	private String widgetName;
	private String widgetClass;
	private String widgetCategory;
	private boolean enabled;

	private SparseArray<WidgetPersonalizedItem> widgetPersonalizedItemList;

	public Widget() {
		widgetPersonalizedItemList = new SparseArray<WidgetPersonalizedItem>();
	}

	public void appendPersonalizedItem(int index, WidgetPersonalizedItem widgetPersonalizedItem) {
		// SparseArray.append is fastest with rising indexes; an out-of-order index still lands
		// under its own key.
		widgetPersonalizedItemList.append(index, widgetPersonalizedItem);
	}

	public void setWidgetName(String widgetName) {
		this.widgetName = widgetName;
	}

	public void setWidgetClass(String widgetClass) {
		this.widgetClass = widgetClass;
	}

	public String getWidgetName() {
		return this.widgetName;
	}

	/**
	 * Returns the live array, so a caller's changes affect this widget.
	 */
	public SparseArray<WidgetPersonalizedItem> getItemList() {
		return widgetPersonalizedItemList;
	}

	public String getWidgetClass() {
		return widgetClass;
	}

	public String getWidgetCategory() {
		return widgetCategory;
	}

	public void setWidgetCategory(String widgetCategory) {
		this.widgetCategory = widgetCategory;
	}

	public boolean getEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Keeps each item's index: items at 0 and 3 give entries at 0 and 3, each holding that item's
	 * getItemKey().
	 */
	public SparseArray<String> getItemKeys() {
		SparseArray<String> itemKeys = new SparseArray<String>();
		for (int i = 0; i < widgetPersonalizedItemList.size(); i++) {
			int key = widgetPersonalizedItemList.keyAt(i);
			String value = widgetPersonalizedItemList.get(key).getItemKey();
			itemKeys.append(key, value);
		}
		return itemKeys;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	public static final Parcelable.Creator<Widget> CREATOR = new Parcelable.Creator<Widget>() {
		@Override
		public Widget[] newArray(int size) {
			return new Widget[size];
		}

		@SuppressWarnings("unchecked")
		@Override
		public Widget createFromParcel(Parcel source) {
			Widget widget = new Widget();
			widget.widgetName = source.readString();
			widget.widgetClass = source.readString();
			widget.widgetCategory = source.readString();
			// Fields must be read in exactly the order writeToParcel writes them; enabled travels
			// as 1 or 0.
			widget.enabled = source.readInt() == 1;
			// The item class's loader is needed so the parcel can rebuild WidgetPersonalizedItem
			// values.
			widget.widgetPersonalizedItemList = source.readSparseArray(WidgetPersonalizedItem.class.getClassLoader());
			return widget;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(widgetName);
		dest.writeString(widgetClass);
		dest.writeString(widgetCategory);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeSparseArray(widgetPersonalizedItemList);
	}

}
