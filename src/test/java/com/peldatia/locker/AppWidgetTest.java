/*
 * Robolectric tests of the lock screen's app widget feature, run against a clock provider
 * registered with the shadow package and widget managers. The main test walks the whole flow.
 * Picking the widget fires a bind request; the test binds it as the system would and returns the
 * id, and the provider's configure screen follows. The widget is then checked in the setting,
 * faded, shown in the drawer and removed. Two shorter tests cover recreation during the preview
 * and a declined bind; the shared helpers open the preview from a freshly booted lock screen and
 * wait for a widget frame before filling it.
 */
package com.peldatia.locker;

import static com.peldatia.locker.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode runs the real Android drawing code rather than no-op shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppWidgetTest {

    /** A clock app on the phone with one app widget that has a configure screen. */
    private static AppWidgetProviderInfo installClock() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo clockApp = new PackageInfo();
        clockApp.packageName = "com.example.clock";
        clockApp.applicationInfo = new android.content.pm.ApplicationInfo();
        clockApp.applicationInfo.packageName = clockApp.packageName;
        clockApp.applicationInfo.nonLocalizedLabel = "Clock";
        // The package and the provider share one ApplicationInfo labelled Clock.
        shadowOf(app.getPackageManager()).installPackage(clockApp);
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName(clockApp.packageName, "com.example.clock.ClockWidget");
        // Because a configure component is set, the main test expects this activity to open after
        // binding.
        clock.configure = new ComponentName(clockApp.packageName, "com.example.clock.Configure");
        clock.label = "Clock";
        clock.minHeight = 40;
        clock.providerInfo = new ActivityInfo();
        clock.providerInfo.applicationInfo = clockApp.applicationInfo;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(clock);
        return clock;
    }

    @Test
    public void pickedWidgetShowsInTheDrawerUntilRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo clock = installClock();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // What the provider draws: a platform list item showing 12:00.
        RemoteViews clockFace = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        clockFace.setTextViewText(android.R.id.text1, "12:00");
        SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(app);
        FragmentActivity lockScreen = openClockPreview();
        // The preview lists the clock app's widgets; picking one asks the system to bind it.
        tap(lockScreen, "Clock");
        Intent bind = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        // The id the lock screen allocated; the same id goes back in both the bind and the
        // configure result.
        int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The shadow manager refuses binds until allowed; binding here plays the system's part
        // before the OK result.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        widgets.bindAppWidgetIdIfAllowed(id, clock.provider);
        Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        shadowOf(lockScreen).receiveResult(bind, Activity.RESULT_OK, result);
        idle(1000);
        // After a bind, the next start is the provider's configure activity, answered with the
        // same id.
        Intent configure = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        assertEquals(clock.configure, configure.getComponent());
        shadowOf(lockScreen).receiveResult(configure, Activity.RESULT_OK, result);
        idle(1000);
        // The configured id is stored under appWidget.
        assertEquals(id, prefs.getInt("appWidget", -1));
        ViewGroup settingBody = (ViewGroup) lockScreen.findViewById(R.id.setting_app_widget_body);
        showClockFace(settingBody, clockFace);

        SeekBar fade = (SeekBar) lockScreen.findViewById(R.id.seekbar);
        assertEquals(View.VISIBLE, fade.getVisibility());
        // A drag of minus half the bar's width lowers the alpha of the colour stored under
        // app_widget_bg_color below 0xCC.
        drag(fade, -fade.getWidth() / 2f, 0, 0);
        int color = prefs.getInt("app_widget_bg_color", 0);
        assertTrue(Color.alpha(color) < 0xCC);

        closeMenus(lockScreen);
        drag(lockScreen.findViewById(R.id.app_widget_handle), 0, 0, 0);
        ViewGroup drawerBody = (ViewGroup) lockScreen.findViewById(R.id.app_widget_body);
        showClockFace(drawerBody, clockFace);
        // The drawer paints the stored colour behind the widget.
        assertEquals(color, ((ColorDrawable) drawerBody.getBackground()).getColor());

        openWidgetSetting(lockScreen);
        settingBody = (ViewGroup) lockScreen.findViewById(R.id.setting_app_widget_body);
        showClockFace(settingBody, clockFace);
        // Dragging the setting's widget frame removes it: the id is cleared, the guide returns
        // and, once the menus close, the drawer's container is gone.
        drag(settingBody.getChildAt(0), 0, 0, 1000);
        assertFalse(prefs.contains("appWidget"));
        assertEquals(View.VISIBLE, lockScreen.findViewById(R.id.setting_app_widget_guide).getVisibility());
        closeMenus(lockScreen);
        assertEquals(View.GONE, lockScreen.findViewById(R.id.app_widget_container).getVisibility());
    }

    /** Recreated by the system (after a language change, say) while the preview shows, the lock screen comes back. */
    @Test
    public void previewOutlivesItsActivity() throws Exception {
        installClock();
        FragmentActivity lockScreen = openClockPreview();
        Bundle state = new Bundle();
        // State is saved as the system would save it before destroying the activity; a new
        // activity is then built from the same intent and restored from it.
        new Instrumentation().callActivityOnSaveInstanceState(lockScreen, state);
        FragmentActivity recreated = Robolectric.buildActivity(LockScreenActivity.class, lockScreen.getIntent()).setup(state).get();
        idle(1000);
        assertEquals("its menus closed, as on any new lock screen", 0, recreated.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** A declined bind closes the two picker screens; a later screen's cancelled result closes none. */
    @Test
    public void declinedBindClosesOnlyThePicker() throws Exception {
        installClock();
        FragmentActivity lockScreen = openClockPreview();
        tap(lockScreen, "Clock");
        Intent bind = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        // A cancelled bind comes back with no data.
        shadowOf(lockScreen).receiveResult(bind, Activity.RESULT_CANCELED, null);
        idle(1000);
        // The Add entry of the widget setting can be found again.
        assertNotNull(find(lockScreen.getWindow().getDecorView(), "Add"));

        lockScreen.onBackPressed();
        idle(1000);
        SettingPath.row(lockScreen, "setting_hide_statusbar");
        Intent permission = shadowOf(lockScreen).getNextStartedActivity();
        shadowOf(lockScreen).receiveResult(permission, Activity.RESULT_CANCELED, null);
        idle(1000);
        assertNotNull(lockScreen.findViewById(R.id.setting_fragment_container).findViewWithTag("setting_hide_statusbar"));
    }

    /** The clock app's widgets in the picker's preview, reached from the widget setting. */
    private static FragmentActivity openClockPreview() {
        FragmentActivity lockScreen = bootAfterTutorial();
        openWidgetSetting(lockScreen);
        tap(lockScreen, "Add");
        tap(lockScreen, "Clock");
        return lockScreen;
    }

    private static void openWidgetSetting(Activity lockScreen) {
        openPreferences(lockScreen);
        tap(lockScreen, "Choose app widget");
    }

    /** Waits for the widget frame that loads off the main thread, then the provider draws into it. */
    private static void showClockFace(ViewGroup body, RemoteViews clockFace) throws InterruptedException {
        // Up to 100 rounds of a 20 ms real sleep, which the off-thread load needs, plus 20 ms of
        // looper time; if the frame never appears, the line after the loop fails.
        for (int i = 0; i < 100 && body.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle(20);
        }
        ((AppWidgetHostView) ((ViewGroup) body.getChildAt(0)).getChildAt(0)).updateAppWidget(clockFace);
        idle(1000);
        // A positive height shows the frame was laid out with its content.
        assertTrue(body.getChildAt(0).getHeight() > 0);
    }
}
