/*
 * Shows a grid of icon drawables taken from the current theme's resources, and lets the user check
 * one icon or clear the check. onViewCreated builds the list: shortcut icons come first, then
 * ic_quickmenu_1, ic_quickmenu_2 and so on until the first missing name. It hands that list to a
 * CustomIconAdapter and marks the cell whose resource id matches the KEY_SELECT_ICON argument.
 * Clicks go through an OnIconGridItemClickListener, which reads and updates currentCheckedItem
 * through the callbacks defined here. When a listener is registered, each change is reported to it
 * and the grid is redrawn so that each checkbox follows currentCheckedItem. layoutInflater and
 * themeResources are set in the create callbacks before the adapter exists, because the adapter
 * draws with both.
 */
package com.peldatia.locker.theme.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class CustomIconPickerFragment extends LockScreenSettingFragment {
	private final static int ICON_DIMMING_ALPHA = 25;
    /**
     * With %d replaced by a counter starting at 1, this gives the drawable names that
     * retrieveCustomIcons looks up in the theme package.
     */
    private final static String PREFIX_CUSTOM_ICON = "ic_quickmenu_%d";
    /**
     * Argument key for a drawable resource id to show as checked; when it is absent, 0 is used and
     * looked for like any other id.
     */
    public final static String KEY_SELECT_ICON = "selectIconId";

	@InjectView(R.id.custom_icon_grid) private GridView iconsGrid;
	@InjectView(R.id.icons_empty) private View emptyView;

	private CustomIconAdapter iconAdapter;

    @Inject private ShortcutManager shortcutManager;
    @Inject private ThemeManager themeManager;

    private Resources themeResources;

    private LayoutInflater layoutInflater;

    private OnIconSelectedListener onIconSelectedListener;

	/**
	 * Grid position of the checked icon, or -1 for none. getItemView compares each position
	 * against it to set that cell's checkbox.
	 */
	private int currentCheckedItem = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the adapter inflates both item layouts with this typeface-aware
        // inflater.
        layoutInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
		return layoutInflater.inflate(R.layout.custom_icon_picker, container, false);
	}

	@Override
	public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The icon ids in the list belong to the theme's resource set, so drawables must be loaded
        // from these Resources and not from the app's own.
        themeResources = themeManager.getThemeResources().getResources();

        iconAdapter = new CustomIconAdapter(getActivity());
        // retrieveCustomIcons reads themeResources, so it has to run after that field is assigned.
        iconAdapter.setData(retrieveCustomIcons());
        iconsGrid.setAdapter(iconAdapter);
        iconsGrid.setOnItemClickListener(new OnIconGridItemClickListener() {

			@Override
			public int getCurrentCheckedItem() {
				return currentCheckedItem;
			}

            @Override
            public int getItemSize() {
                // Gives the listener the real icon count, not the padded count from getCount,
                // which includes empty filler cells.
                return iconAdapter.data.size();
            }

            @Override
            public void onItemSelected(int position) {
                currentCheckedItem = position;
                if(onIconSelectedListener != null){
                	Integer iconResId = (Integer) iconAdapter.data.get(position);
                	onIconSelectedListener.onIconSelected(iconResId);
                    // Redraws the grid so that only the cell at the new position shows as checked.
                    iconAdapter.notifyDataSetChanged();
                }
            }

			@Override
			public void onRemoveItemSelection() {
				currentCheckedItem = -1;
	            if(onIconSelectedListener != null){
	            	onIconSelectedListener.onRemoveSelection();
	                iconAdapter.notifyDataSetChanged();
	            }
			}

        });
        // Shows emptyView only when getCount returns 0, which happens only when no icons were
        // found.
        iconsGrid.setEmptyView(emptyView);

		int selectIconResId = getArguments().getInt(KEY_SELECT_ICON, 0);
		doCheckIcon(selectIconResId);
	};

	/**
	 * Linear scan of the icon list. If checkResId occurs more than once, the last index wins. If
	 * nothing matches, currentCheckedItem keeps its value, which is -1 on first creation.
	 */
	private void doCheckIcon(int checkResId){
		int length = iconAdapter.data.size();
		for (int i = 0; i < length; i++) {
			int iconResId = (Integer) iconAdapter.data.get(i);
			if(checkResId == iconResId){
				currentCheckedItem = i;
			}
		}
	}

	public void setOnIconSelectedListener(OnIconSelectedListener onIconSelectedListener) {
        this.onIconSelectedListener = onIconSelectedListener;
    }

	public static interface OnIconSelectedListener {
        public void onIconSelected(int drawableResId);
        public void onRemoveSelection();
    }

    /**
     * Exposes the checkbox so the shared grid click listener can reach it through the cell's tag.
     */
    static class ViewHolder implements OnIconGridItemClickListener.CheckableViewHolder{
        ImageView iconImage;
        CheckBox iconChecked;

		@Override
		public CheckBox getCheckBox(){
			return iconChecked;
		}
    }

    /**
     * Binds only the real icon cells; row padding and the background pattern come from
     * IconGridAdapter.
     */
    class CustomIconAdapter extends IconGridAdapter {

        public CustomIconAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new cell is inflated and its child views are cached in the tag. A recycled cell
            // reuses them. Because the view types are separate, a recycled view here is always an
            // item layout.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.custom_icon_item, parent, false);

                holder = new ViewHolder();
                holder.iconImage = (ImageView) convertView.findViewById(R.id.icon_image);
                holder.iconChecked = (CheckBox) convertView.findViewById(R.id.custom_icon_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getView calls this only for GRID_ITEM positions, which lie below data.size(), so
            // getItem returns a non-null Integer resource id.
            Drawable iconDrawable = themeResources.getDrawable((Integer) getItem(position));
            holder.iconImage.setImageDrawable(iconDrawable);
			holder.iconChecked.setChecked(currentCheckedItem == position);

            return convertView;
        }

        @Override
        protected View getEmptyItemView(View convertView, ViewGroup parent) {
            // Filler cells show nothing that depends on position, so a recycled one is returned
            // unchanged.
            return convertView != null ? convertView : layoutInflater.inflate(R.layout.custom_icon_item_empty, parent, false);
        }

    }

    /**
     * Shortcut icons fill the first indexes and theme drawables follow. For example, three
     * shortcut icons plus ic_quickmenu_1 and ic_quickmenu_2 give five ids, with the drawables at
     * indexes 3 and 4.
     */
    private List<Integer> retrieveCustomIcons() {
        List<Integer> iconResIds = new ArrayList<Integer>();
        String themePackage = themeManager.getThemeResources().getPackageContext().getPackageName();
        // shortcut icon 부터.
        iconResIds.addAll(shortcutManager.retrieveShortcutIcons(themeResources, themePackage));
        // 기본 drawable icon(ic_quickmenu_*)들.
        int iconNumber = 1;
        for (;;) {
            // The post-increment makes the first name looked up ic_quickmenu_1, with the counter
            // then at 2.
            String iconResourceName = String.format(PREFIX_CUSTOM_ICON, iconNumber++);
            int resId = themeResources.getIdentifier(iconResourceName, "drawable", themePackage);
            // getIdentifier returns 0 for an unknown name, so the scan stops at the first gap. If
            // _1 and _3 exist but _2 does not, only _1 is added.
            if (resId == 0) {
                break;
            }
            iconResIds.add(resId);
        }
        return iconResIds;
    }
}
