/*
 * Lists the lock screen's shortcut slots from ShortcutManager, each with its icon and label. The
 * user can reorder the slots by dragging, reset them, or open IconPickerHostFragment for one slot.
 * The adapter reads ShortcutManager on every call, so after any change only notifyDataSetChanged
 * is needed. A ShortcutManager listener set here records whether any shortcut changed while this
 * screen was alive. onDestroy removes the listener and, if something changed, fires
 * OnThemeSettingChangedEvent and sends a broadcast.
 */
package com.peldatia.locker.theme.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.google.inject.Inject;
import com.mobeta.android.dslv.DragSortListView;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

public class IconSettingFragment extends LockScreenSettingFragment {
    @InjectView(R.id.icon_list) private DragSortListView iconListView;
    @InjectView(R.id.shortcut_reset_button) private ImageButton resetButton;

    @Inject private ThemeManager themeManager;
    @Inject private ShortcutManager shortcutManager;
    @Inject private EventManager eventManager;
    
    private IconListAdapter iconListAdapter;

    private LayoutInflater layoutInflater;

    /**
     * Set by the ShortcutManager callback and read once in onDestroy.
     */
    private boolean iconChanged;

    public static IconSettingFragment newInstance() {
        return new IconSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        return layoutInflater.inflate(R.layout.theme_setting_icons, null);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iconListAdapter = new IconListAdapter();
        iconListView.setAdapter(iconListAdapter);
        iconListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle arguments = new Bundle();
                // The list position is used as the slot index, since IconListAdapter maps each
                // position directly to getShortcut(position).
                arguments.putInt(IconPickerHostFragment.KEY_ICON_INDEX, position);
                // A fixed slot opens the picker with only the icon page and no app tab.
                arguments.putBoolean(IconPickerHostFragment.KEY_ICON_FIXED,
                        ((ShortcutManager.Shortcut) iconListAdapter.getItem(position)).fix);

                IconPickerHostFragment iconPickerFragment = new IconPickerHostFragment();
                iconPickerFragment.setArguments(arguments);
                ((LockScreenActivity) getActivity()).replaceSettingFragment(iconPickerFragment);
            }
        });

        // Dragging is allowed only when there are at least two slots. This is checked once, when
        // the view is created.
        iconListView.setDragEnabled(shortcutManager.getIconCount() > 1);
        // On the drop: a data change while dragging would cancel the drag.
        iconListView.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // Moves the slot in ShortcutManager first, then redraws the list from the new
                // order.
                shortcutManager.moveShortcutPosition(getActivity(), themeManager.getThemeResources(), from, to);
                iconListAdapter.notifyDataSetChanged();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the shortcuts through ShortcutManager, redraws the list, and shows a
                // confirmation toast.
                shortcutManager.reset(getActivity(), themeManager);
                iconListAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.setting_shortcut_reset, Toast.LENGTH_SHORT).show();
            }
        });
        
        // Only sets a flag; the change notification is sent once, from onDestroy.
        shortcutManager.setOnShortcutChangedListener(new ShortcutManager.OnShortcutChangedListener() {
			
			@Override
			public void onShortcutChanged() {
				iconChanged = true;
			}
		});
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The listener is removed before the flag is checked, so no callback reaches this fragment
    	// after it is destroyed.
    	shortcutManager.removeOnShortcutChangedListener();
    	if (iconChanged) {
    		eventManager.fire(new OnThemeSettingChangedEvent());
    		Intent shortcutChangedBr = new Intent();
    		getActivity().sendBroadcast(shortcutChangedBr);
    	}
    }

    static class ViewHolder {
        private ImageView iconImage;
        private TextView applicationName;
    }

    public class IconListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count and the items come straight from ShortcutManager on each call, so this
            // adapter keeps no copy of its own.
            return shortcutManager.getIconCount();
        }

        @Override
        public Object getItem(int position) {
            return shortcutManager.getShortcut(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.theme_setting_icons_item, parent, false);

                holder = new ViewHolder();
                holder.iconImage = (ImageView) convertView.findViewById(R.id.quick_icon_image);
                holder.applicationName = (TextView) convertView.findViewById(R.id.quick_icon_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ShortcutManager.Shortcut shortcut = (ShortcutManager.Shortcut) getItem(position);
            // Each row shows the shortcut's own icon and label.
            holder.iconImage.setImageDrawable(shortcut.icon);
            holder.applicationName.setText(shortcut.label);
            return convertView;
        }
    }
}
