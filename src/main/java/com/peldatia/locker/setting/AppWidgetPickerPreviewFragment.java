/*
 * Grid of widget providers to pick from. Tapping one hands it to the widget manager to bind. The
 * provider list arrives through the constructor and is also copied into the arguments, so a
 * fragment recreated by the system can read it back. The adapter pads the list to an even count
 * with empty cells, gives every cell a quarter of the display height, colours the cells in a
 * checkerboard, and loads preview images asynchronously with a fade-in.
 */
package com.peldatia.locker.setting;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.appwidget.SettingAppWidgetManager;
import com.peldatia.locker.imageloader.DrawableImageLoader;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

public class AppWidgetPickerPreviewFragment extends LockScreenSettingFragment {

    @Inject
    private SettingAppWidgetManager appWidgetManager;

    /**
     * Null after system recreation until onViewCreated reads it back from the arguments.
     */
    private List<AppWidgetProviderInfo> mAppWidgetProviderInfo;

    public static AppWidgetPickerPreviewFragment newInstance(List<AppWidgetProviderInfo> appWidgetProviderInfo) {
        return new AppWidgetPickerPreviewFragment(appWidgetProviderInfo);
    }

    /**
     * Required for recreation by the system; mAppWidgetProviderInfo is then read back from the
     * arguments in onViewCreated.
     */
    public AppWidgetPickerPreviewFragment() {

    }

    @SuppressLint("ValidFragment")
    public AppWidgetPickerPreviewFragment(List<AppWidgetProviderInfo> appWidgetProviderInfo) {
        this.mAppWidgetProviderInfo = appWidgetProviderInfo;
        Bundle args = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList needs one. A null list throws
        // NullPointerException here.
        args.putParcelableArrayList("appWidgetProviderInfo", new ArrayList<AppWidgetProviderInfo>(appWidgetProviderInfo));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_widget_picker_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridView gridView = (GridView) view.findViewById(R.id.widget_picker_grid_view);
        // The constructor's list wins. Only a recreated fragment falls back to the arguments.
        if (mAppWidgetProviderInfo == null) {
            mAppWidgetProviderInfo = getArguments().getParcelableArrayList("appWidgetProviderInfo");
        }
        AppWidgetPickerAdapter adapter = new AppWidgetPickerAdapter(getActivity(), mAppWidgetProviderInfo);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Padding cells return null from getItem, so tapping them does nothing.
                AppWidgetProviderInfo appWidgetProviderInfo = (AppWidgetProviderInfo) parent.getItemAtPosition(position);
                if (appWidgetProviderInfo != null) {
                    // 2 back-stack entries, this screen and the app list, are popped once the
                    // widget is bound or the binding is cancelled.
                    appWidgetManager.startWidgetBind(appWidgetProviderInfo, 2);
                }
            }
        });
        gridView.setAdapter(adapter);
    }

    static class ViewHolder {
        ImageView icon;
        TextView label;
    }

    static class AppWidgetPickerAdapter extends BaseAdapter {
        public static final int GRID_ITEM = 0;
        public static final int GRID_ITEM_EMPTY = 1;
        /**
         * getCount and drawItemBackground use the literal 2, so they must change together with
         * this value.
         */
        public static final int GRID_COLS = 2;
        private LayoutInflater mInflater;
        private Context mContext;
        private PackageManager mPackageManager;
        private List<AppWidgetProviderInfo> mItems;
        private int mItemHeight;
        private int colorClear;
        private int colorOpaque;

        public AppWidgetPickerAdapter(Context context, List<AppWidgetProviderInfo> appWidgetProviderInfo) {
            mContext = context;
            // A quarter of the display height. For example, 1920 px tall gives 480 px per cell.
            mItemHeight = mContext.getResources().getDisplayMetrics().heightPixels / 4;
            mInflater = TypefaceLayoutInflaterFactory.from(context, LayoutInflater.from(context));
            mPackageManager = context.getPackageManager();
            mItems = appWidgetProviderInfo;
            colorClear = context.getResources().getColor(R.color.setting_widget_grid_color_clear);
            colorOpaque = context.getResources().getColor(R.color.setting_widget_grid_color_opacity);
        }

        @Override
        public int getCount() {
            // Pads to whole rows. With 5 items, 5 % 2 is 1, so one empty cell is added and 6 are
            // returned. With 4 items the count stays 4, and with 0 it stays 0.
            final int actualSize = mItems.size();

            // pad the last row with empty cells
            int addColumn = 0;
            if (actualSize % 2 != 0) {
                addColumn = GRID_COLS - (actualSize % 2);
            }
            return (actualSize == 0) ? 0 : actualSize + addColumn;
        }

        @Override
        public AppWidgetProviderInfo getItem(int position) {
            // Positions past the real items are padding cells and return null.
            return (mItems.size() > position) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Forces full width and the fixed cell height, reusing the existing params object when the
         * view already has one.
         */
        private ViewGroup.LayoutParams adjustItemHeight(ViewGroup.LayoutParams params) {
            if (params == null) {
                params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = mItemHeight;
            }
            return params;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep real and padding cells from being recycled into each other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same bound as getItem, so padding cells are exactly the positions where
            // getItem returns null.
            return (mItems.size() > position) ? GRID_ITEM : GRID_ITEM_EMPTY;
        }

        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View ret = convertView;
            if (ret == null) {
                // Create a new view for this row.
                holder = new ViewHolder();
                ret = mInflater.inflate(R.layout.setting_widget_picker_grid_item, parent, false);
                ret.setLayoutParams(adjustItemHeight(ret.getLayoutParams()));
                holder.icon = (ImageView) ret.findViewById(R.id.widget_preview);
                holder.label = (TextView) ret.findViewById(R.id.widget_label);
                ret.setTag(holder);
            } else {
                // Recycled view.
                holder = (ViewHolder) ret.getTag();
            }

            AppWidgetProviderInfo appWidgetProviderInfo = getItem(position);
            // A provider with no component name leaves the recycled view's label, image and
            // background as they were.
            if (appWidgetProviderInfo != null && appWidgetProviderInfo.provider != null) {
                holder.label.setText(appWidgetProviderInfo.label);
                try {

                    // The provider package's resources are needed to read its icon or preview
                    // image.
                    Resources resources = mPackageManager.getResourcesForApplication(
                            appWidgetProviderInfo.provider.getPackageName());

                    // Without an image the cell keeps its label and its checkerboard color, and a
                    // recycled view drops the previous image.
                    if (resources == null || (appWidgetProviderInfo.previewImage == 0 && appWidgetProviderInfo.icon == 0)) {
                        holder.icon.setImageDrawable(null);
                        drawItemBackground(ret, position);
                        return ret;
                    }
                    Drawable previewImage;
                    // The icon fallback is set immediately, without a fade.
                    if (appWidgetProviderInfo.previewImage == 0) {
                        previewImage = resources.getDrawable(appWidgetProviderInfo.icon);
                        holder.icon.setImageDrawable(previewImage);
                    } else {
                        // The preview is passed to the loader by its entry name and package, and
                        // is shown with a 250 ms fade once loaded.
                        String name = resources.getResourceEntryName(appWidgetProviderInfo.previewImage);
                        if (name != null) {
                            DrawableImageLoader.getInstance().loadDrawable(holder.icon, appWidgetProviderInfo.provider.getPackageName(),
                                    name, new DrawableImageLoader.DrawableLoadingListener() {

                                        @Override
                                        public void drawableLoadingFinish(final ImageView imageView, final Drawable drawable) {
                                            // Fades in from transparent over 250 ms.
                                            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                                    new ColorDrawable(Color.TRANSPARENT), drawable});
                                            imageView.setImageDrawable(td);
                                            td.startTransition(250);
                                        }
                                    });
                        }
                    }
                } catch (Resources.NotFoundException re) {
                    // A missing resource or package is logged, and the cell still gets its label
                    // and background below.
                    Ln.e(re);
                } catch (PackageManager.NameNotFoundException e) {
                    Ln.e(e);
                }
                drawItemBackground(ret, position);
            }
            return ret;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Padding cells inflate the empty layout once, and after that are only recoloured.
            View ret = null;
            if (getItemViewType(position) == GRID_ITEM) {
                ret = getItemView(position, convertView, parent);
            } else {
                ret = convertView;
                if (ret == null) {
                    ret = mInflater.inflate(R.layout.setting_widget_picker_grid_item_empty, parent, false);
                    ret.setLayoutParams(adjustItemHeight(ret.getLayoutParams()));
                }
                drawItemBackground(ret, position);
            }
            return ret;
        }

        /**
         * Checkerboard by row plus column parity. Position 0 (row 0, col 0) is opaque, 1 is clear,
         * 2 (row 1, col 0) is clear, and 3 (row 1, col 1) is opaque.
         */
        private void drawItemBackground(final View layout, int pos) {
            final int row = pos / 2;
            final int col = pos % 2;
            final boolean even = (row + col) % 2 == 0;
            layout.setBackgroundColor((even ? colorOpaque : colorClear));
        }
    }
}
