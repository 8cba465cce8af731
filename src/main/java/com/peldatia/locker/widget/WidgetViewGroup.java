/*
 * Abstract view-group base for widgets that keeps int-keyed item-key and item-value string maps,
 * which every constructor creates empty through init. Unlike the other widget bases, it reads no
 * XML attributes, so both adaptation flags stay false unless a subclass sets them.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class WidgetViewGroup extends ViewGroup implements WidgetItem, BackgroundAdaptable {

    private SparseArray<String> personalizedItemKeys;
    private SparseArray<String> personalizedItemValues;
    protected boolean backgroundAdaptive = false;
    protected boolean parentBackgroundAdaptive = false;

    public WidgetViewGroup(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Creates the two empty maps that every lookup reads until a setter replaces them.
     */
    private void init(Context context, AttributeSet attrs) {
        personalizedItemKeys = new SparseArray<String>();
        personalizedItemValues = new SparseArray<String>();
    }

    @Override
    public String getItemKey(int key) {
        // A missing key gives an empty string instead of null.
        return personalizedItemKeys.get(key, "");
    }

    @Override
    public SparseArray<String> getItemKeys() {
        return personalizedItemKeys;
    }

    @Override
    public void setItemKeys(SparseArray<String> itemKeys) {
        // Replaces the map with the caller's array; later lookups read that array.
        this.personalizedItemKeys = itemKeys;
    }

    @Override
    public void setItemValues(SparseArray<String> itemValues) {
        this.personalizedItemValues = itemValues;
    }

    @Override
    public String getItemValue(int key) {
        // Returns null when the key is missing.
        return personalizedItemValues.get(key);
    }

    @Override
    public String getItemValue(int key, String defaultValue) {
        // Missing, null and empty entries all return defaultValue.
        final String result = personalizedItemValues.get(key, defaultValue);
        return (!TextUtils.isEmpty(result)) ? result : defaultValue;
    }

    @Override
    public void initialized(Context context) {
    }

    public boolean isBackgroundAdaptive() {
        return backgroundAdaptive;
    }

    public boolean isParentBackgroundAdaptive() {
        return parentBackgroundAdaptive;
    }

    /**
     * Does nothing here; a subclass overrides it to respond to background brightness.
     */
    public void adaptToBackground(boolean hasBrightBackground) {

    }

}
