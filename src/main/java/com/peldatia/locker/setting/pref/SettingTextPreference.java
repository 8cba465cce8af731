/*
 * Models one setting row: it holds the values parsed from XML, inflates the row layout, and binds
 * title, summary and icon into the standard android ids. Subclasses override onBindView to bind
 * other widgets. Shared preferences are opened at construction. They serve both the checkbox
 * binding in the subclass and setChecked, which writes a boolean under the key.
 */
package com.peldatia.locker.setting.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;

public class SettingTextPreference {
    protected Context context;
    protected SharedPreferences sharedPreferences;

    protected LayoutInflater typefaceLayoutInflater;

    /**
     * Used both as the shared preferences key and as the row wrapper's view tag.
     */
    private String key;
    private int layoutResId;
    private String title;
    private String summary;
    private int icon;
    /**
     * Kept as text; getBooleanDefaultValue reads it as a boolean.
     */
    private String defaultValue;
    private boolean divider;
    /**
     * Drawable resource id; 0 means none and is skipped by SettingPreference.
     */
    private int background;

    public SettingTextPreference(Context context) {
        this.context = context;
        this.sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
        setTypefaceLayoutInflater(context);
    }

    private void setTypefaceLayoutInflater(Context context) {
        LayoutInflater defaultLayoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Row layouts are inflated through this inflater instead of the default one.
        typefaceLayoutInflater = TypefaceLayoutInflaterFactory.from(context, defaultLayoutInflater);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean hasDivider() {
        return divider;
    }

    public void setDivider(boolean divider) {
        this.divider = divider;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    /**
     * Inflated with no parent, so layout_ attributes on the layout root are ignored. The root must
     * be a ViewGroup, and layoutResId must be a valid layout.
     */
    protected ViewGroup onCreateView() {
        return (ViewGroup) typefaceLayoutInflater.inflate(layoutResId, null);
    }

    protected ViewGroup onBindView(ViewGroup viewGroup) {
        TextView titleTextView = (TextView) viewGroup.findViewById(android.R.id.title);
        TextView summaryTextView = (TextView) viewGroup.findViewById(android.R.id.summary);
        ImageView iconImageView = (ImageView) viewGroup.findViewById(android.R.id.icon);

        // An empty title leaves the layout's own title text and visibility alone, while an empty
        // summary is hidden below.
        if (titleTextView != null && !TextUtils.isEmpty(getTitle())) {
            titleTextView.setText(getTitle());
            titleTextView.setVisibility(View.VISIBLE);
        }

        if (summaryTextView != null) {
            if (TextUtils.isEmpty(getSummary())) {
                summaryTextView.setVisibility(View.GONE);
            } else {
                summaryTextView.setText(getSummary());
                summaryTextView.setVisibility(View.VISIBLE);
            }
        }

        // Zero means no icon was resolved, which leaves the layout's own image.
        if (iconImageView != null && getIcon() != 0) {
            iconImageView.setImageDrawable(context.getResources().getDrawable(getIcon()));
        }

        return viewGroup;
    }

    /**
     * Boolean.valueOf is true only for "true" ignoring case, so null or any other text gives
     * false.
     */
    public boolean getBooleanDefaultValue() {
        return Boolean.valueOf(defaultValue);
    }

    public void setChecked(boolean checked) {
        // commit writes synchronously, and its returned success flag is ignored. No on-screen
        // checkbox is updated here.
        sharedPreferences.edit().putBoolean(getKey(), checked).commit();
    }

}
