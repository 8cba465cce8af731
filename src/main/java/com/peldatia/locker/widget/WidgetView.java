/*
 * Abstract base for plain-view widgets. Like the relative-layout base, it holds item-key and
 * item-value string maps plus light and dark colors, drawables and flags parsed from custom XML
 * attributes. All three constructors call init, which reads the attributes when present and then
 * creates empty maps. The setters swap in caller-owned arrays, and the getters read from those
 * afterwards. adaptToBackground is empty, leaving any response to background brightness to
 * subclasses, which read the protected fields.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.peldatia.locker.util.ResourcesUtil;

public abstract class WidgetView extends View implements WidgetItem, BackgroundAdaptable {

    /**
     * Every lookup uses these without a null check, so the setters must be given non-null arrays.
     */
    private SparseArray<String> personalizedItemKeys;
    private SparseArray<String> personalizedItemValues;

    protected boolean backgroundAdaptive = false;
    protected boolean parentBackgroundAdaptive = false;

    /**
     * Null stands for an absent or empty attribute, kept apart from any real color int.
     */
    protected Integer darkColor = null;
    protected Integer brightColor = null;

    protected Drawable darkDrawable;
    protected Drawable brightDrawable;

    /**
     * True unless bright_theme is given as false.
     */
    protected boolean brightTheme = true;

    public WidgetView(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * With attrs null, the flags stay false, colors and drawables stay null and brightTheme stays
     * true. The maps are still created afterwards.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            backgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "background_adaptive", false);
            parentBackgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "parent_background_adaptive", false);

            String darkColorAttrVal = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "dark_color");
            // Resolution is skipped for an empty or missing attribute string, so the field keeps
            // its null default.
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
        // An unknown key gives an empty string.
        return personalizedItemKeys.get(key, "");
    }

    @Override
    public SparseArray<String> getItemKeys() {
        return personalizedItemKeys;
    }

    @Override
    public void setItemKeys(SparseArray<String> itemKeys) {
        // The array is kept by reference, not copied.
        this.personalizedItemKeys = itemKeys;
    }

    @Override
    public void setItemValues(SparseArray<String> itemValues) {
        this.personalizedItemValues = itemValues;
    }

    @Override
    public String getItemValue(int key) {
        // Returns null for an absent key; no default is put in its place.
        return personalizedItemValues.get(key);
    }

    @Override
    public String getItemValue(int key, String defaultValue) {
        // The default covers missing, null and empty entries alike. A stored "" with default "x"
        // returns "x".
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
     * Empty here; a subclass overrides it to choose between the dark and bright colors or
     * drawables.
     */
    public void adaptToBackground(boolean hasBrightBackground) {

    }

}
