/*
 * Each time the view is created, it groups the installed app widget providers by package and shows
 * one grid cell per package, with that app's icon and label. Tapping a cell looks up that
 * package's providers in the same map and passes the list to AppWidgetPickerPreviewFragment
 * through LockScreenActivity.replaceSettingFragment. The map is shared between the grid setup and
 * the click listener.
 */
package com.peldatia.locker.setting;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

/**
 * Lists the apps that provide app widgets. Picking one opens AppWidgetPickerPreviewFragment with
 * that app's widgets, which pops both screens once a widget is bound.
 */
public class AppWidgetPickerFragment extends LockScreenSettingFragment {

    /**
     * A LinkedHashMap keeps packages in the order they first appear in getInstalledProviders, so
     * the grid follows that order.
     */
    private Map<String, List<AppWidgetProviderInfo>> providersByPackage = new LinkedHashMap<String, List<AppWidgetProviderInfo>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_widget_picker_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared so that returning to this screen does not add the same providers to the lists
        // again.
        providersByPackage.clear();
        for (AppWidgetProviderInfo info : android.appwidget.AppWidgetManager.getInstance(getActivity()).getInstalledProviders()) {
            String packageName = info.provider.getPackageName();
            // For example, two providers from one package share a single key holding a list of
            // two, so they appear as one grid cell.
            if (!providersByPackage.containsKey(packageName)) {
                providersByPackage.put(packageName, new ArrayList<AppWidgetProviderInfo>());
            }
            providersByPackage.get(packageName).add(info);
        }

        GridView gridView = (GridView) view.findViewById(R.id.widget_picker_grid_view);
        // The adapter works on a copy of the keys, so getItemAtPosition returns the package name
        // used to look up the map.
        gridView.setAdapter(new AppAdapter(getActivity(), new ArrayList<String>(providersByPackage.keySet())));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast requires the hosting activity to be a LockScreenActivity.
                String packageName = (String) parent.getItemAtPosition(position);
                ((LockScreenActivity) getActivity()).replaceSettingFragment(
                        AppWidgetPickerPreviewFragment.newInstance(providersByPackage.get(packageName)));
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment; it reaches the PackageManager through the
     * adapter's context.
     */
    static class AppAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public AppAdapter(Context context, List<String> packageNames) {
            super(context, 0, packageNames);
            inflater = TypefaceLayoutInflaterFactory.from(context, LayoutInflater.from(context));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Passing the parent with attach false gives the cell the grid's layout params
                // without adding it to the grid.
                convertView = inflater.inflate(R.layout.setting_widget_picker_grid_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.widget_preview);
            TextView label = (TextView) convertView.findViewById(R.id.widget_label);
            PackageManager pm = getContext().getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(getItem(position), 0);
                icon.setImageDrawable(info.loadIcon(pm));
                label.setText(info.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                Ln.w(e);
            }
            return convertView;
        }
    }
}
