/*
 * Wraps one preference's row view in a frame tagged with the preference key, so rows can be found
 * by key among a container's children. The constructor inflates the row through the preference's
 * onCreateView and binds it through its onBindView, which subclasses override. It then adds a
 * divider and a background as the preference asks. The other methods look up the standard android
 * ids inside this wrapper only, so rows that share those ids do not interfere. When the layout
 * lacks a view, they do nothing or return null or false.
 */
package com.peldatia.locker.setting.pref;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.R;

public class SettingPreference extends FrameLayout {

    private SettingTextPreference preference;

    public SettingPreference(Context context, SettingTextPreference preference) {
        super(context);
        // This tag is what SettingPreferenceManager.findSettingPreference compares against.
        setTag(preference.getKey());
        this.preference = preference;
        ViewGroup view = preference.onCreateView();
        if (view != null) {
            addView(preference.onBindView(view));
        }
        if (preference.hasDivider()) {
            View divider = getDivider();
            if (divider != null) {
                addView(getDivider());
            }
        }
        // Zero means no background resource was resolved, which leaves the frame's default
        // background.
        if (preference.getBackground() != 0) {
            setBackgroundResource(preference.getBackground());
        }
    }

    public SettingTextPreference getSettingPreference() {
        return preference;
    }

    private View getDivider() {
        // Inflated without a parent, so layout_ attributes on the divider's root are ignored.
        return LayoutInflater.from(getContext()).inflate(R.layout.setting_divider, null);
    }

    public void setTitle(String title) {
        TextView titleTextView = (TextView) findViewById(android.R.id.title);
        // An empty or null title changes nothing, so the text from binding stays; any other title
        // is set and made visible.
        if (titleTextView != null && !TextUtils.isEmpty(title)) {
            final boolean isEmptyTitle = TextUtils.isEmpty(title);
            titleTextView.setText(title);
            titleTextView.setVisibility(isEmptyTitle ? View.GONE : View.VISIBLE);
        }
    }

    public TextView getTitle() {
        return (TextView) findViewById(android.R.id.title);
    }

    public void setSummary(String summary) {
        TextView summaryTextView = (TextView) findViewById(android.R.id.summary);
        // Unlike setTitle, an empty summary is applied and hides the view.
        if (summaryTextView != null) {
            final boolean isEmptySummary = TextUtils.isEmpty(summary);
            summaryTextView.setText(summary);
            summaryTextView.setVisibility(isEmptySummary ? View.GONE : View.VISIBLE);
        }
    }

    public TextView getSummary() {
        return (TextView) findViewById(android.R.id.summary);
    }

    public void setText1(String text) {
        TextView textView = (TextView) findViewById(android.R.id.text1);
        // Same rule as setTitle: empty text leaves the view as it was.
        if (textView != null && !TextUtils.isEmpty(text)) {
            final boolean isEmptyText = TextUtils.isEmpty(text);
            textView.setText(text);
            textView.setVisibility(isEmptyText ? View.GONE : View.VISIBLE);
        }
    }

    public void setText2(String text) {
        TextView textView = (TextView) findViewById(android.R.id.text2);
        if (textView != null && !TextUtils.isEmpty(text)) {
            final boolean isEmptyText = TextUtils.isEmpty(text);
            textView.setText(text);
            textView.setVisibility(isEmptyText ? View.GONE : View.VISIBLE);
        }
    }

    public TextView getText1() {
        return (TextView) findViewById(android.R.id.text1);
    }

    public TextView getText2() {
        return (TextView) findViewById(android.R.id.text2);
    }

    public CheckBox getCheckBox() {
        return (CheckBox) findViewById(android.R.id.checkbox);
    }

    public ImageView getIcon() {
        return (ImageView) findViewById(android.R.id.icon);
    }

    public void setIcon(Drawable icon) {
        if (getIcon() != null) {
            getIcon().setImageDrawable(icon);
        }
    }

    public boolean isChecked() {
        if (getCheckBox() != null) {
            return getCheckBox().isChecked();
        }
        return false;
    }

    /**
     * Returns the state recorded at bind time by SettingCheckBoxPreference, or false when there is
     * no checkbox or no recorded tag. Comparing it with isChecked tells whether the user toggled
     * the box.
     */
    public boolean isPrevChecked() {
        if (getCheckBox() != null) {
            Object prevChecked = getCheckBox().getTag(R.id.setting_previous_checkbox);
            if(prevChecked != null) {
                return (Boolean) prevChecked;
        }
        }
        return false;
    }

    /**
     * Changes only the widget; the stored preference is written by
     * SettingTextPreference.setChecked.
     */
    public void setChecked(boolean checked) {
        if (getCheckBox() != null) {
            getCheckBox().setChecked(checked);
        }
    }
}
