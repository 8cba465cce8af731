/*
 * Shows a single-choice list of notification sounds and saves the picked one. onCreateView loads
 * the locker preferences that onViewCreated then reads, so the two must run in that order. The
 * adapter keeps two parallel lists, the titles shown and the URI strings stored, and checks the
 * row whose URI equals the saved value. A click updates that value in the adapter and in the
 * preference, redraws the list and broadcasts an intent carrying the URI.
 */
package com.peldatia.locker.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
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

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class RingtoneFragment extends LockScreenSettingFragment {
    @Inject
    private LayoutInflater layoutInflater;

    @InjectView(android.R.id.list)
    private ListView listView;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_container_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSettingMenuTitle(view, R.string.setting_menu_ringtone);

        // An empty default matches the silent entry, so with nothing saved the first row is
        // checked.
        final String currentUri = sharedPreferences.getString("ringtoneUriPath", "");
        final RingtoneAdapter adapter = new RingtoneAdapter(currentUri);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the URI string, not the title; getItem reads uriList at the same
                // index getView uses for the title, so the two stay aligned.
                RingtoneAdapter adapter = (RingtoneAdapter) parent.getAdapter();
                String ringtoneUriPath = (String) parent.getItemAtPosition(position);
                adapter.setCurrentItemValue(ringtoneUriPath);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ringtoneUriPath", ringtoneUriPath);
                editor.commit();
                // Needed so every visible row rechecks its box against the new value and the old
                // choice is unticked.
                adapter.notifyDataSetChanged();

                // The URI travels as an extra so receivers of this action can play the chosen
                // sound; the silent row sends an empty string.
                Intent intent = new Intent("com.peldatia.locker.PLAY_RINGTONE");
                intent.putExtra("ringtoneUriPath", ringtoneUriPath);
                getActivity().sendBroadcast(intent);
            }
        });
    }

    /**
     * Caches a row's title and checkbox so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView title;
        CheckBox checkBox;
    }

    class RingtoneAdapter extends BaseAdapter {
        private String currentItemValue;

        /**
         * Parallel lists where index i of each describes the same row, so every add must go to
         * both.
         */
        private List<String> titleList;
        private List<String> uriList;

        private RingtoneManager ringtoneManager;

        public RingtoneAdapter(String currentItemValue) {
            ringtoneManager = new RingtoneManager(getActivity());
            titleList = new ArrayList<String>();
            uriList = new ArrayList<String>();

            this.currentItemValue = currentItemValue;
            setRingtoneList();
        }

        private void setRingtoneList() {
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            ringtoneManager.setIncludeDrm(true);

            // Two fixed rows come first, so cursor rows start at position 2.
            titleList.add(getString(R.string.setting_menu_ringtone_slient));
            titleList.add(getString(R.string.setting_menu_ringtone_default));

            // Silent entry, then the bundled default ringtone (raw resource id of R.raw.unlock,
            // pinned in res/values/public.xml; getIdentifier reads a numeric name as the id)
            uriList.add("");
            uriList.add("android.resource://" +
                    getActivity().getPackageName() + "/raw/2131099650");

            Cursor cursor = ringtoneManager.getCursor();
            while (cursor.moveToNext()) {
                String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                int id = cursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
                titleList.add(title);
                // The URI column holds the collection base, so the id is appended: a base X with
                // id 7 becomes X/7.
                uriList.add(uri + "/" + id);
            }
        }

        public void setCurrentItemValue(String currentItemValue) {
            this.currentItemValue = currentItemValue;
        }

        @Override
        public int getCount() {
            return titleList.size();
        }

        @Override
        public String getItem(int position) {
            return uriList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change if the list order changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A null view means there is nothing to recycle, so a row is inflated and its holder
            // stored as the tag; otherwise the tag from an earlier call is reused.
            if(view == null) {
                view = layoutInflater.inflate(R.layout.setting_radio_preference, null);
                holder = new ViewHolder();

                holder.title = (TextView) view.findViewById(android.R.id.title);
                holder.checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            String uriPath = getItem(position);
            holder.title.setText(titleList.get(position));
            // Set on every call, also to false, because a recycled row may still hold the previous
            // row's check.
            holder.checkBox.setChecked(uriPath.equals(currentItemValue));

            return view;
        }
    }
}
