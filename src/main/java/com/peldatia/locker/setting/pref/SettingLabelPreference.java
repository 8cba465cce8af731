/*
 * Binds only the title. Summary and icon views keep whatever the layout itself sets, unlike the
 * base binding, which hides an empty summary and loads the icon.
 */
package com.peldatia.locker.setting.pref;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingLabelPreference extends SettingTextPreference {

    public SettingLabelPreference(Context context) {
        super(context);
    }

    @Override
    protected ViewGroup onBindView(ViewGroup viewGroup) {
        TextView titleTextView = (TextView) viewGroup.findViewById(android.R.id.title);

        if (titleTextView != null && !TextUtils.isEmpty(getTitle())) {
            titleTextView.setText(getTitle());
            titleTextView.setVisibility(View.VISIBLE);
        }
        return viewGroup;
    }

}
