/*
 * A plain holder whose seven fields are filled through setters and carried between components as a
 * Parcelable. writeToParcel and CREATOR write and read the same fields in one fixed order, two
 * ints around five strings, and the reader depends on that order to put each value back in its
 * field.
 */
package com.peldatia.locker.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One personalized item of a widget, as declared in xml/widget: its id, name, preference key,
 * values and the setting layout showing it.
 */
public class WidgetPersonalizedItem implements Parcelable {

	private int itemId;
	private String itemName;
	private String itemKey;
	private String itemValue;
	private String itemDefaultValue;
	/**
	 * The value chosen in the settings, saved under itemKey.
	 */
	private String itemChangeValue;
	private int layoutResId;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}

	public String getItemDefaultValue() {
		return itemDefaultValue;
	}

	public void setItemDefaultValue(String itemDefaultValue) {
		this.itemDefaultValue = itemDefaultValue;
	}

	public String getItemChangeValue() {
		return itemChangeValue;
	}

	public void setItemChangeValue(String itemChangeValue) {
		this.itemChangeValue = itemChangeValue;
	}

	public int getLayoutResId() {
		return layoutResId;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	public static final Parcelable.Creator<WidgetPersonalizedItem> CREATOR = new Parcelable.Creator<WidgetPersonalizedItem>() {
		@Override
		public WidgetPersonalizedItem[] newArray(int size) {
			// Slots start null and are filled by the caller.
			return new WidgetPersonalizedItem[size];
		}

		@Override
		public WidgetPersonalizedItem createFromParcel(Parcel source) {
			WidgetPersonalizedItem item = new WidgetPersonalizedItem();
			// Same order as writeToParcel.
			item.itemId = source.readInt();
			item.itemName = source.readString();
			item.itemKey = source.readString();
			item.itemValue = source.readString();
			item.itemDefaultValue = source.readString();
			item.itemChangeValue = source.readString();
			// Read last, matching the write; a new field must be added at the same position in
			// both methods or every later value shifts.
			item.layoutResId = source.readInt();
			return item;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel strings may be null, and readString gives null back, so unset string fields
		// survive the round trip.
		dest.writeInt(itemId);
		dest.writeString(itemName);
		dest.writeString(itemKey);
		dest.writeString(itemValue);
		dest.writeString(itemDefaultValue);
		dest.writeString(itemChangeValue);
		// The last write; createFromParcel must end with the matching readInt.
		dest.writeInt(layoutResId);
	}
}
