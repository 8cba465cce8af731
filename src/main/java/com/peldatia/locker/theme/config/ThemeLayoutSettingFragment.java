/*
 * Lists theme layout entries from a string array resource and, on a click, saves the chosen entry
 * string under the key "THEME_LAYOUT:RESID" in the current theme's widget preferences. The
 * preferences are looked up from ThemeManager in onViewCreated, so clicks rely on that step having
 * run first.
 */
package com.peldatia.locker.theme.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeWidgetPreferences;
import com.peldatia.locker.widget.WidgetPersonalizedItem;
import com.google.inject.Inject;

public class ThemeLayoutSettingFragment extends LockScreenSettingFragment {

    public static ThemeLayoutSettingFragment newInstance() {
        return new ThemeLayoutSettingFragment();
    }

    @Inject
    ThemeManager themeManager;
    /**
     * Not injected; filled in onViewCreated from ThemeManager's current theme resources.
     */
    ThemeWidgetPreferences themeWidgetPreferences;

    @Inject
    LayoutInflater layoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.theme_setting_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        themeWidgetPreferences = themeManager.getThemeResources().getThemePreferences();

        ListView itemContainer = (ListView) view.findViewById(R.id.item_list);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                android.R.layout.select_dialog_item,
                getResources().getStringArray(R.array.theme_layout_items_entry));
        itemContainer.setAdapter(adapter);
        itemContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WidgetPersonalizedItem widgetPersonalizedItem = new WidgetPersonalizedItem();
                widgetPersonalizedItem.setItemKey("THEME_LAYOUT:RESID");
                // Reads the same array the adapter shows, so the position indexes the clicked
                // entry; for example, position 2 stores the third entry string.
                widgetPersonalizedItem.setItemChangeValue(getResources().getStringArray(R.array.theme_layout_items_entry)[position]);
                themeWidgetPreferences.changeItem(widgetPersonalizedItem);
                if (getActivity() != null) {
                }
            }
        });
    }

}
