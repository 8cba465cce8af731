/*
 * Reads the locker's shared preferences in onCreateView. The list adapter is filled with the
 * package names from LockUtils.getLauncherItems. A click writes the tapped package under
 * KEY_PREFERRED_LAUNCHER and refreshes the list, so every row re-reads that value. Only the row
 * equal to the stored string is checked, which makes the rows act as a single choice.
 */
package com.peldatia.locker.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Lists the installed launchers as single-choice rows; the picked package is stored as the
 * preferred launcher that HomeActivity forwards to.
 */
public class SettingDefaultLauncherFragment extends LockScreenSettingFragment {

    /**
     * Injected by RoboFragment during super.onViewCreated, so it is null until that call has run.
     */
    @InjectView(android.R.id.list)
    private ListView listView;

    /**
     * Assigned in onCreateView, before onViewCreated builds the adapter, because both the click
     * listener and getView read it.
     */
    private SharedPreferences sharedPreferences;

    public static SettingDefaultLauncherFragment newInstance() {
        return new SettingDefaultLauncherFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_container_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSettingMenuTitle(view, R.string.setting_menu_default_launcher);

        listView.setAdapter(new LauncherAdapter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each item is a package name string, as supplied to the adapter.
                String packageName = (String) parent.getItemAtPosition(position);
                // notifyDataSetChanged redraws every visible row, moving the check mark to the
                // tapped one.
                sharedPreferences.edit().putString(LockerApplication.KEY_PREFERRED_LAUNCHER, packageName).commit();
                ((LauncherAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Kept as an inner class so getView can read the fragment's sharedPreferences.
     */
    class LauncherAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public LauncherAdapter(Context context) {
            super(context, 0, LockUtils.getLauncherItems(context));
            inflater = TypefaceLayoutInflaterFactory.from(context, LayoutInflater.from(context));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as-is; its title and checkbox are rewritten below on
                // every call.
                convertView = inflater.inflate(R.layout.setting_radio_preference, null);
            }
            String packageName = getItem(position);
            TextView title = (TextView) convertView.findViewById(android.R.id.title);
            CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);

            PackageManager pm = getContext().getPackageManager();
            try {
                title.setText(pm.getApplicationInfo(packageName, 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                Ln.w(e);
                title.setText(packageName);
            }
            // When nothing is stored, getString returns null, equals is false, and no row is
            // checked.
            checkBox.setChecked(packageName.equals(sharedPreferences.getString(LockerApplication.KEY_PREFERRED_LAUNCHER, null)));
            return convertView;
        }
    }
}
