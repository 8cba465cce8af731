/*
 * Shows the installed lock-screen themes in a grid, with a theme-shop entry mixed in, and opens a
 * detail screen when a theme thumbnail is tapped. The nested ThemeItemAdapter builds two kinds of
 * cells: a shop cell that starts ThemeShopActivity, and a theme cell that loads the theme's
 * preview image, marks the applied theme and reports taps through OnItemClickThemeApplyListener.
 * The fragment creates the adapter in onViewCreated from ThemeManager data and wires that listener
 * to a fragment transaction. A broadcast receiver, registered in onViewCreated and unregistered in
 * onDestroyView, reloads the list when a theme uninstall broadcast arrives.
 */
package com.peldatia.locker.theme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.imageloader.DrawableImageLoader;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.List;

import roboguice.inject.InjectView;

public class MyThemeListFragment extends LockScreenSettingFragment {
    /**
     * Caches the two child views of a theme cell in the cell's tag, so a recycled cell skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        ImageView thumbnail;
        View checked;
    }

    static class ThemeItemAdapter extends BaseAdapter {
        /**
         * The adapter holds the activity only weakly, so it does not keep the activity alive; the
         * shop click handler reads it at click time, and goToTheThemeShop does nothing when it is
         * null.
         */
        private WeakReference<Activity> activityRef;
        private LayoutInflater layoutInflater;
        private List<ThemeInfo> themeInfoList;
        /**
         * Set only in the constructor, so a list refresh from the uninstall receiver keeps the
         * same applied theme for the check mark.
         */
        private ThemeInfo currentThemeInfo;
        /**
         * Pixel height given to every cell; the fragment passes one third of the screen height.
         */
        private int itemHeight;
        private OnItemClickThemeApplyListener onItemClickThemeApplyListener = null;

        public ThemeItemAdapter(Activity activity, List<ThemeInfo> themeInfoList, ThemeInfo currentThemeInfo, int itemHeight) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.layoutInflater = LayoutInflater.from(activity);
            this.themeInfoList = themeInfoList;
            this.currentThemeInfo = currentThemeInfo;
            this.itemHeight = itemHeight;
        }

        /**
         * Only swaps the list reference; the caller must call notifyDataSetChanged afterwards, as
         * the uninstall receiver does.
         */
        public void setThemeInfoList(List<ThemeInfo> themeInfoList) {
            this.themeInfoList = themeInfoList;
        }

        public void setOnItemClickThemeApplyListener(OnItemClickThemeApplyListener onItemClickThemeApplyListener) {
            this.onItemClickThemeApplyListener = onItemClickThemeApplyListener;
        }

        @Override
        public int getCount() {
            return themeInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return themeInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the grid recycle shop cells only as shop cells and theme cells
            // only as theme cells, which getView relies on when it reuses convertView without
            // checking its layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ThemeInfo themeInfo = themeInfoList.get(position);
            // Type 1 marks the shop entry, recognised by its package equal to
            // ThemeManager.GO_TO_THEME_SHOP; every other entry is type 0.
            return ThemeManager.GO_TO_THEME_SHOP.equals(themeInfo.getThemePackage()) ? 1 : 0;
        }

        private boolean isChecked(ThemeInfo themeInfo) {
            // Themes match by package name only, so with no current theme nothing is checked, and
            // every entry sharing the applied package shows the mark.
            return currentThemeInfo != null && currentThemeInfo.getThemePackage().equals(themeInfo.getThemePackage());
        }

        /**
         * Reuses the view's existing params when it has them, forcing width to MATCH_PARENT and
         * height to itemHeight; otherwise it creates new params with those values.
         */
        private ViewGroup.LayoutParams adjustItemHeight(ViewGroup.LayoutParams layoutParams) {
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            } else {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = itemHeight;
            }
            return layoutParams;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A shop cell is set up only when first inflated; a recycled one is returned untouched
            // because its content does not depend on position.
            if (getItemViewType(position) == 1) {
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.my_theme_list_theme_shop, parent, false);
                    view.setLayoutParams(adjustItemHeight(view.getLayoutParams()));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goToTheThemeShop(activityRef.get());
                        }
                    });
                }
            } else {
                ViewHolder viewHolder;
                if (view == null) {
                    // Inflated with no parent, so the XML root's layout params are dropped; the
                    // height is applied to the thumbnail and check views instead.
                    view = layoutInflater.inflate(R.layout.my_theme_list_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.thumbnail = (ImageView) view.findViewById(R.id.theme_thumbnail);
                    viewHolder.thumbnail.setLayoutParams(adjustItemHeight(viewHolder.thumbnail.getLayoutParams()));
                    viewHolder.checked = view.findViewById(R.id.theme_check);
                    viewHolder.checked.setLayoutParams(adjustItemHeight(viewHolder.checked.getLayoutParams()));
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Final so the anonymous click listener below can capture the theme bound at this
                // position.
                final ThemeInfo themeInfo = (ThemeInfo) getItem(position);
                final boolean isChecked = isChecked(themeInfo);

                // Loads the preview_thumbnail_1 drawable from the theme's package into the
                // thumbnail; on finish, the drawable fades in from transparent over 250 ms through
                // a TransitionDrawable.
                DrawableImageLoader.getInstance().loadDrawable(viewHolder.thumbnail, themeInfo.getThemePackage(), "preview_thumbnail_1",
                        new DrawableImageLoader.DrawableLoadingListener() {
                            @Override
                            public void drawableLoadingFinish(ImageView iconView, Drawable drawable) {
                                TransitionDrawable td = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), drawable});
                                iconView.setImageDrawable(td);
                                td.startTransition(250);
                            }
                        }, 3);

                // The listener is replaced on every bind, so a recycled cell applies the theme of
                // its current position, not of the one it last showed.
                viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickThemeApplyListener != null) {
                            onItemClickThemeApplyListener.onItemClick(themeInfo);
                        }
                    }
                });

                // Both branches set visibility, because a recycled cell may still carry the
                // previous theme's state.
                if (isChecked) {
                    viewHolder.checked.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checked.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * On the uninstall action, rereads the installed themes and refreshes the grid; it uses the
     * themeManager and themeItemAdapter fields, so it expects onViewCreated to have run.
     */
    private BroadcastReceiver themeUninstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.peldatia.locker.UNINSTALL_THEME")) {
                List<ThemeInfo> refreshThemeInfoList = themeManager.getInstalledThemeList();
                themeItemAdapter.setThemeInfoList(refreshThemeInfoList);
                themeItemAdapter.notifyDataSetChanged();
            }
        }
    };

    public interface OnItemClickThemeApplyListener {
        void onItemClick(ThemeInfo themeInfo);
    }

    @InjectView(R.id.go_to_theme_shop_button)
    private ImageButton goToThemeShopButton;

    @InjectView(R.id.my_theme_grid_view)
    private GridView myThemeGridView;

    @Inject
    private ThemeManager themeManager;

    @Inject
    private FragmentManager fragmentManager;

    private ThemeItemAdapter themeItemAdapter;

    public static MyThemeListFragment newInstance() {
        return new MyThemeListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through TypefaceLayoutInflaterFactory with a null root, so the layout's root
        // params come from the fragment container.
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.my_theme_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with unregisterReceiver in onDestroyView, so the receiver lives as long as this
        // fragment's view.
        registerReceiver();

        List<ThemeInfo> installedThemeList = themeManager.getInstalledThemeList();
        ThemeInfo appliedThemeInfo = themeManager.getCurrentThemeInfo();

        // A new adapter is built each time the view is created, using the applied theme as it
        // stands at that moment.
        themeItemAdapter = new ThemeItemAdapter(getActivity(), installedThemeList, appliedThemeInfo, getItemHeight());
        themeItemAdapter.setOnItemClickThemeApplyListener(new OnItemClickThemeApplyListener() {
            @Override
            public void onItemClick(ThemeInfo themeInfo) {
                Bundle args = new Bundle();
                // The detail fragment receives the tapped theme as a Parcelable under the key
                // theme.info, carried by ThemeInfo's own parcel code.
                args.putParcelable("theme.info", themeInfo);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment fragment = Fragment.instantiate(getActivity(), MyThemeDetailFragment.class.getName(), args);
                ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Replaces whatever fills the my_theme_detail container, and the back-stack entry
                // lets Back return to the previous detail content.
                ft.replace(R.id.my_theme_detail, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        myThemeGridView.setAdapter(themeItemAdapter);

        goToThemeShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToTheThemeShop(getActivity());
            }
        });
    }

    private void registerReceiver() {
        if (getActivity() != null) {
            getActivity().registerReceiver(themeUninstallReceiver, new IntentFilter("com.peldatia.locker.UNINSTALL_THEME"));
        }
    }

    private void unregisterReceiver() {
        if (getActivity() != null) {
            getActivity().unregisterReceiver(themeUninstallReceiver);
        }
    }

    /**
     * Integer division of the screen height, e.g. 1280 px gives 426 px per cell.
     */
    private int getItemHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return displayMetrics.heightPixels / 3;
    }

    /**
     * Static so the static adapter can call it too; it does nothing for a null activity and marks
     * the launch as internal through KEY_INTERNAL_CALL.
     */
    private static void goToTheThemeShop(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ThemeShopActivity.class);
            intent.putExtra(ThemeShopActivity.KEY_INTERNAL_CALL, true);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super, using getActivity to reach the same activity the receiver was
        // registered on.
        unregisterReceiver();
    }
}
