package com.peldatia.locker.setting;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.appwidget.AppWidgetManager;
import com.peldatia.locker.appwidget.SettingAppWidgetManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.google.inject.Inject;

import roboguice.event.EventManager;

/**
 * Settings screen for lock-screen widgets. It wires the add-widget action to a picker, initialises
 * the widget manager, and fires OnAppWidgetUpdateEvent when its view is destroyed so that
 * listeners can refresh.
 */
public class AppWidgetFragment extends LockScreenSettingFragment {

    @Inject
    private SharedPreferences sharedPreferences;
    @Inject
    private SettingAppWidgetManager appWidgetManager;
    @Inject
    private EventManager eventManager;

    public static AppWidgetFragment newInstance() {
        return new AppWidgetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_widget_container, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is registered before init, so it is in place when the manager sets up its
        // views.
        appWidgetManager.setOnAddWidgetButtonClickListener(new SettingAppWidgetManager.OnAddWidgetButtonClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    // The tapped view is disabled so that repeated taps cannot open the picker
                    // twice. Nothing in this class enables it again.
                    v.setClickable(false);
                    // Jelly Bean and later use the in-app picker fragment, swapped in as the
                    // settings fragment; this cast requires a LockScreenActivity host. Older
                    // versions fall back to the manager's own picker.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Fragment appWidgetPickerFragment = new AppWidgetPickerFragment();
                        ((LockScreenActivity) getActivity()).replaceSettingFragment(appWidgetPickerFragment);
                    } else {
                        appWidgetManager.startWidgetPicker();
                    }
                }
            }
        });
        appWidgetManager.init();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Fired after the view is torn down, so listeners react once the screen has been left.
        eventManager.fire(new AppWidgetManager.OnAppWidgetUpdateEvent());
    }
}
