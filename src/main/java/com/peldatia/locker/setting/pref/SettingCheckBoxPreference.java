/*
 * Binds a checkbox row: title and summary as in the base binding, then the checkbox state read
 * from shared preferences under the preference key. That value is also stored as a view tag, so a
 * later comparison with the live checkbox shows whether the user changed it.
 */
package com.peldatia.locker.setting.pref;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.R;

public class SettingCheckBoxPreference extends SettingTextPreference {

    public SettingCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected ViewGroup onBindView(ViewGroup viewGroup) {
        TextView titleTextView = (TextView) viewGroup.findViewById(android.R.id.title);
        TextView summaryTextView = (TextView) viewGroup.findViewById(android.R.id.summary);
        CheckBox checkBox = (CheckBox) viewGroup.findViewById(android.R.id.checkbox);
        // With state saving off, the view hierarchy does not restore the checkbox, so the state
        // set below from the preferences is the one shown.
        checkBox.setSaveEnabled(false);
        ImageView iconImageView = (ImageView) viewGroup.findViewById(android.R.id.icon);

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

        if (checkBox != null) {
            // When the key is absent, the XML default is used, parsed by Boolean.valueOf, so only
            // "true" in any case gives true and null gives false.
            boolean checked = sharedPreferences.getBoolean(getKey(), getBooleanDefaultValue());
            checkBox.setChecked(checked);
            // remember the initial state so changes can be detected later
            checkBox.setTag(R.id.setting_previous_checkbox, checked);
        }

        if (iconImageView != null && getIcon() != 0) {
            iconImageView.setImageDrawable(context.getResources().getDrawable(getIcon()));
        }

        return viewGroup;
    }

}
