/*
 * Parcelable named group of widgets, kept in a SparseArray whose keys run 0, 1, 2 as addWidget
 * appends. Lookups by category or by class name scan those keys in order.
 */
package com.peldatia.locker.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class WidgetGroup implements Parcelable {

	public static final String WIDGET_GROUP_NAME = "label";
	public static final String WIDGET_GROUP_KEY = "key";

	private String name;
	private String key;
	private SparseArray<Widget> widgetList;

	public WidgetGroup() {
		widgetList = new SparseArray<Widget>();
	}

	/**
	 * Uses the caller's array as is; the scans below expect its keys to be 0 through size-1.
	 */
	public WidgetGroup(SparseArray<Widget> widgetList) {
		this.widgetList = widgetList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public SparseArray<Widget> getWidgetList() {
		return this.widgetList;
	}

	public SparseArray<Widget> getWidgetList(String type) {
		SparseArray<Widget> matchedList = new SparseArray<Widget>();
		// Reads by key i, relying on keys 0 through size-1, and every widget needs a non-null
		// category. Matches are renumbered from 0; for example, categories A, B, A searched for A
		// give matches at 0 and 1.
		for (int i = 0; i < widgetList.size(); i++) {
			Widget widget = widgetList.get(i);
			if (widget.getWidgetCategory().equals(type)) {
				matchedList.append(matchedList.size(), widget);
			}
		}
		return matchedList;
	}

	public void addWidget(Widget widget) {
		// Uses the current size as the next key, keeping keys contiguous from 0.
		widgetList.append(widgetList.size(), widget);
	}

	public boolean containsWidget(String widgetClassName) {
		return getWidget(widgetClassName) != null;
	}

	public Widget getWidget(String widgetClassName) {
		for (int i = 0; i < widgetList.size(); i++) {
			Widget widget = widgetList.get(i);
			// Returns the first widget with this class; widgetClassName must not be null.
			if (widgetClassName.equals(widget.getWidgetClass())) {
				return widget;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(key);
		dest.writeSparseArray(widgetList);
	}

	public static final Parcelable.Creator<WidgetGroup> CREATOR = new Parcelable.Creator<WidgetGroup>() {
		@Override
		public WidgetGroup[] newArray(int size) {
			return new WidgetGroup[size];
		}

		@SuppressWarnings("unchecked")
		@Override
		public WidgetGroup createFromParcel(Parcel source) {
			WidgetGroup group = new WidgetGroup();
			group.name = source.readString();
			group.key = source.readString();
			group.widgetList = source.readSparseArray(Widget.class.getClassLoader());
			return group;
		}
	};

}
