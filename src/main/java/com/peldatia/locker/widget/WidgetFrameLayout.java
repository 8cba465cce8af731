/*
 * Base FrameLayout for lock-screen widgets that reads background-adaptation settings from XML
 * attributes and stores personalized item keys and values by index. Every constructor runs init,
 * which pulls flags, colors and drawables from the app's attribute namespace. init always creates
 * empty key and value arrays, so the getters work even without attributes. initialized and
 * adaptToBackground do nothing here, so any reaction to the background lies in subclasses.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.peldatia.locker.util.ResourcesUtil;

public abstract class WidgetFrameLayout extends FrameLayout implements WidgetItem, BackgroundAdaptable {
    private SparseArray<String> personalizedItemKeys;
    private SparseArray<String> personalizedItemValues;

    /**
     * These defaults hold when a view is built from code or an attribute is missing; brightTheme
     * defaults to true.
     */
    protected boolean backgroundAdaptive = false;
    protected boolean parentBackgroundAdaptive = false;
    protected Drawable darkDrawable;
    protected Drawable brightDrawable;
    /**
     * These stay null unless the matching attribute is present and non-empty, so null means the
     * attribute was not given.
     */
    protected Integer darkColor = null;
    protected Integer brightColor = null;
    protected boolean brightTheme = true;

    public WidgetFrameLayout(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            backgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "background_adaptive", false);
            parentBackgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "parent_background_adaptive", false);
            // Colors and drawables are looked up only for non-empty attribute strings, so an
            // absent attribute leaves the field null instead of passing null to ResourcesUtil.
            String darkColorAttrVal = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "dark_color");
            if (!TextUtils.isEmpty(darkColorAttrVal)) {
                darkColor = ResourcesUtil.getColor(context, darkColorAttrVal);
            }
            String brightColorAttrVal = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "bright_color");
            if (!TextUtils.isEmpty(brightColorAttrVal)) {
                brightColor = ResourcesUtil.getColor(context, brightColorAttrVal);
            }
            String darkDrawableAttrVal = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "dark_drawable");
            if (!TextUtils.isEmpty(darkDrawableAttrVal)) {
                darkDrawable = ResourcesUtil.getDrawable(context, darkDrawableAttrVal);
            }
            String brightDrawableAttrVal = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "bright_drawable");
            if (!TextUtils.isEmpty(brightDrawableAttrVal)) {
                brightDrawable = ResourcesUtil.getDrawable(context, brightDrawableAttrVal);
            }
            brightTheme = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "bright_theme", true);
        }
        // Placed after the attribute block so every construction path, including views built from
        // code, gets empty arrays.
        personalizedItemKeys = new SparseArray<String>();
        personalizedItemValues = new SparseArray<String>();
    }

    @Override
    public void initialized(Context context) {

    }

    @Override
    public String getItemKey(int key) {
        // A missing index gives an empty string, not null.
        return personalizedItemKeys.get(key, "");
    }

    @Override
    public SparseArray<String> getItemKeys() {
        return personalizedItemKeys;
    }

    @Override
    public void setItemKeys(SparseArray<String> itemKeys) {
        // Stores the caller's array itself, replacing the empty one from init.
        personalizedItemKeys = itemKeys;
    }

    @Override
    public void setItemValues(SparseArray<String> itemValues) {
        personalizedItemValues = itemValues;
    }

    @Override
    public String getItemValue(int key) {
        // Returns null for a missing index.
        return personalizedItemValues.get(key);
    }

    @Override
    public String getItemValue(int key, String defaultValue) {
        // A stored empty string also yields the default: with value "" at 2, getItemValue(2, "x")
        // returns "x".
        String itemValue = personalizedItemValues.get(key, defaultValue);
        return !TextUtils.isEmpty(itemValue) ? itemValue : defaultValue;
    }

    @Override
    public boolean isBackgroundAdaptive() {
        return backgroundAdaptive;
    }

    @Override
    public boolean isParentBackgroundAdaptive() {
        return parentBackgroundAdaptive;
    }

    @Override
    public void adaptToBackground(boolean isBrightBg) {

    }
}
