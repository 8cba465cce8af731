/*
 * Text view widget that, like the other widget bases, keeps item-key and item-value string maps
 * and light and dark appearance settings from custom XML attributes, and also reads an optional
 * prefix string. Every constructor ends in init, which creates the maps and then calls
 * readAttributes. Replacing the key map through setItemKeys fires the initialized hook, so a
 * subclass can react once keys arrive. setTextWithPrefix puts the prefix in front of shown text.
 * When adaptation is on, adaptToBackground switches the text color to contrast with a light or
 * dark background.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.peldatia.locker.util.ResourcesUtil;

public class WidgetTextView extends TextView implements WidgetItem, BackgroundAdaptable  {

    /**
     * Lookups use these without a null check, so a setter must not be given null.
     */
    private SparseArray<String> personalizedItemKeys;
    private SparseArray<String> personalizedItemValues;
    /**
     * Resolved once from the prefixText attribute; stays null when no attributes are given.
     */
    private String prefixText;

    protected boolean backgroundAdaptive = false;
    protected boolean parentBackgroundAdaptive = false;

    /**
     * Null marks an unset color; adaptToBackground then leaves the text color alone.
     */
    protected Integer darkColor = null;
    protected Integer brightColor = null;

    protected Drawable darkDrawable;
    protected Drawable brightDrawable;

    protected boolean brightTheme = true;

    public WidgetTextView(Context context) {
        super(context);
        init(context);
    }

    public WidgetTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context) {
        init(context, null);
    }

    /**
     * The maps are created before readAttributes reads attributes, so they exist even if attribute
     * reading fails or attrs is null.
     */
    private void init(Context context, AttributeSet attrs) {
        personalizedItemKeys = new SparseArray<String>();
        personalizedItemValues = new SparseArray<String>();
        readAttributes(context, attrs);
    }

    /**
     * A missing key gives an empty string, not null.
     */
    public String getItemKey(int key) {
        return personalizedItemKeys.get(key, "");
    }

    public SparseArray<String> getItemKeys() {
        return personalizedItemKeys;
    }

    /**
     * Order matters: the field is set before initialized runs, so an override of initialized
     * already sees the new keys. setItemValues fires no hook, so values set after this call are
     * not yet there while the hook runs.
     */
    public void setItemKeys(SparseArray<String> itemKeys) {
        this.personalizedItemKeys = itemKeys;
        initialized(getContext());
    }

    public void setItemValues(SparseArray<String> itemValues) {
        this.personalizedItemValues = itemValues;
    }

    public String getItemValue(int key) {
        // Returns null for a missing key, and returns a stored empty string as is.
        return personalizedItemValues.get(key);
    }

    @Override
    public String getItemValue(int key, String defaultValue) {
        // Falls back to the default for missing, null or empty entries. With default "0", a stored
        // "" returns "0".
        final String result = personalizedItemValues.get(key, defaultValue);
        return (!TextUtils.isEmpty(result)) ? result : defaultValue;
    }

    @Override
    public void initialized(Context context) {
    }

    /**
     * Does nothing when attrs is null, so every field keeps its declared default: adaptation off,
     * colors and drawables null, bright theme on.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            String attrValue = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "prefixText");
            this.prefixText = ResourcesUtil.getString(context, attrValue);

            backgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "background_adaptive", false);
            parentBackgroundAdaptive = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "parent_background_adaptive", false);

            String darkColorAttrVal = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "dark_color");
            // A color is resolved only when its raw attribute is non-empty, so null stays the
            // "unset" marker that adaptToBackground checks.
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
    }

    public void setTextWithPrefix(String text) {
        // With prefix "Temp: " and text "21", this shows "Temp: 21". With a null or empty prefix,
        // the text is shown unchanged.
        super.setText((!TextUtils.isEmpty(prefixText)) ? prefixText + text : text);
    }

    private int getIdentifier(Context context, String name, String defType) {
        if (name == null) return 0;
        String justName = null;
        if (name.startsWith("@")) {
            int idx = name.lastIndexOf("/");
            justName = name.substring(idx + 1);
        }
        return context.getResources().getIdentifier((justName != null) ? justName : name, defType, context.getPackageName());
    }

    public boolean isBackgroundAdaptive() {
        return backgroundAdaptive;
    }

    public boolean isParentBackgroundAdaptive() {
        return parentBackgroundAdaptive;
    }

    /**
     * A dark background gets the bright color and a bright background gets the dark color, for
     * contrast. If adaptation is off or the needed color is null, the current text color is kept.
     */
    public void adaptToBackground(boolean hasBrightBackground) {
        if (backgroundAdaptive) {
            if (!hasBrightBackground && brightColor != null) {
                setTextColor(brightColor);
            } else if (hasBrightBackground && darkColor != null) {
                setTextColor(darkColor);
            }
        }
    }

}
