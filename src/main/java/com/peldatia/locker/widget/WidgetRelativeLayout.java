/*
 * Base for relative-layout widgets that hold two int-keyed string maps (item keys and item values)
 * plus light and dark appearance settings read from custom XML attributes. Both constructors go
 * through init, which reads the attributes when present and then creates empty maps. Callers may
 * later swap in other maps with setItemKeys or setItemValues, and every lookup then reads the new
 * array. adaptToBackground does nothing here, so subclasses that want to react to the background
 * override it and use the protected colors, drawables and flags.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.peldatia.locker.util.ResourcesUtil;

public abstract class WidgetRelativeLayout extends RelativeLayout implements WidgetItem, BackgroundAdaptable {

    /**
     * These start empty and are replaced whole by the setters. Every lookup uses them without a
     * null check, so a setter must never be given null.
     */
    private SparseArray<String> personalizedItemKeys;
    private SparseArray<String> personalizedItemValues;

    protected boolean backgroundAdaptive = false;
    protected boolean parentBackgroundAdaptive = false;

    /**
     * Null means the attribute was absent or empty, so a subclass can tell "unset" apart from a
     * real color int such as 0.
     */
    protected Integer darkColor = null;
    protected Integer brightColor = null;

    protected Drawable darkDrawable;
    protected Drawable brightDrawable;

    /**
     * True both as the field default and when the bright_theme attribute is missing.
     */
    protected boolean brightTheme = true;

    public WidgetRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * A color or drawable is resolved only when its raw attribute string is non-empty; otherwise
     * the field stays null. The boolean flags fall back to false. The maps are created after the
     * attribute block, so they exist whether or not attrs was given.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            backgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "background_adaptive", false);
            parentBackgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "parent_background_adaptive", false);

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
        personalizedItemKeys = new SparseArray<String>();
        personalizedItemValues = new SparseArray<String>();
    }

    @Override
    public String getItemKey(int key) {
        // An unknown key gives an empty string, not null.
        return personalizedItemKeys.get(key, "");
    }

    @Override
    public SparseArray<String> getItemKeys() {
        return personalizedItemKeys;
    }

    @Override
    public void setItemKeys(SparseArray<String> itemKeys) {
        // Keeps the caller's array itself, so changes the caller makes to it later show through
        // here.
        this.personalizedItemKeys = itemKeys;
    }

    @Override
    public void setItemValues(SparseArray<String> itemValues) {
        this.personalizedItemValues = itemValues;
    }

    @Override
    public String getItemValue(int key) {
        // Unlike the two-argument form, this returns null for an absent key and returns a stored
        // empty string unchanged.
        return personalizedItemValues.get(key);
    }

    @Override
    public String getItemValue(int key, String defaultValue) {
        // Missing, null and empty entries are all treated the same. With default "n/a", a stored
        // "" returns "n/a", while a stored "5" returns "5".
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
     * Does nothing here; a subclass that sets background_adaptive must override this to react.
     */
    public void adaptToBackground(boolean hasBrightBackground) {

    }

}
