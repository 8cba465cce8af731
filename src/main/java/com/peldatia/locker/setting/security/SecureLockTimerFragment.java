/*
 * Shows a single-choice list of lock timer options and stores the chosen one in the locker's
 * default shared preferences under "setting_security_locked_duration_time". The options come from
 * two parallel string arrays: keys, which are stored, and entries, which are displayed.
 * onCreateView loads the preferences. onViewCreated then reads the stored key (default "0") to
 * seed the adapter's checked row. A click sets the adapter's current key, commits it, redraws the
 * rows so that only the matching checkbox is checked, and copies the value onto the host
 * activity's intent.
 */
package com.peldatia.locker.setting.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class SecureLockTimerFragment extends LockScreenSettingFragment {

    @InjectView(android.R.id.list)
    private ListView listView;

    @Inject
    private LayoutInflater layoutInflater;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned here because onViewCreated and the click listener both read it, and
        // onCreateView runs before them.
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        // Inflated without a parent, so the fragment framework attaches the returned view itself.
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_container_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setSettingMenuTitle(view, R.string.setting_menu_security_locked_duration_time);

        String lockedDurationTime = sharedPreferences.getString("setting_security_locked_duration_time", "0");
        SecurityLockTimerAdapter adapter = new SecurityLockTimerAdapter(lockedDurationTime);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SecurityLockTimerAdapter adapter = ((SecurityLockTimerAdapter) parent.getAdapter());
                // The adapter's getItem returns the key string, not the display entry, so the key
                // is what gets stored.
                String key = (String) parent.getItemAtPosition(position);
                adapter.setCurrentItemValue(key);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("setting_security_locked_duration_time", key);
                // commit writes synchronously, so the new key is stored before the rows are
                // redrawn.
                editor.commit();
                // Re-runs getView for visible rows so the previously checked row is unchecked.
                adapter.notifyDataSetChanged();

                if (getActivity() != null && getActivity().getIntent() != null) {
                    // The key is also handed back to the hosting activity's intent in milliseconds;
                    // Long.parseLong throws if a key in the array is not a plain integer string.
                    getActivity().getIntent().putExtra("locked_duration_time", Long.parseLong(key) * 1000);
                }
            }
        });
    }

    /**
     * Caches a row's title and checkbox so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView title;
        CheckBox checkBox;
    }

    /**
     * Positions index both arrays, while getCount uses keySet, so entrySet must hold at least as
     * many items as keySet or getView throws.
     */
    class SecurityLockTimerAdapter extends BaseAdapter {

        private String[] keySet;

        private String[] entrySet;

        /**
         * Key of the checked row. If it matches no key in keySet, no row is shown as checked.
         */
        private String currentItemValue;

        public SecurityLockTimerAdapter(String currentItemValue) {
            this.currentItemValue = currentItemValue;
            this.keySet = getResources().getStringArray(R.array.setting_lock_timer_key);
            this.entrySet = getResources().getStringArray(R.array.setting_lock_timer_entry);
        }

        public void setCurrentItemValue(String currentItemValue) {
            this.currentItemValue = currentItemValue;
        }

        @Override
        public int getCount() {
            return keySet.length;
        }

        @Override
        public String getItem(int position) {
            return keySet[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.setting_radio_preference, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(android.R.id.title);
                viewHolder.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String itemValue = getItem(position);
            viewHolder.title.setText(entrySet[position]);
            // For example, with currentItemValue "0" and keySet {"0", "30"}, only row 0 is
            // checked.
            viewHolder.checkBox.setChecked(itemValue.equals(currentItemValue));
            return view;
        }
    }
}
