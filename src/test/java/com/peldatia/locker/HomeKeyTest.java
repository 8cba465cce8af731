/*
 * Robolectric tests of the home key lock: enabling the locker's HomeActivity, making it the
 * default home, choosing the launcher it hands on to, and the reminder shown when another home app
 * is set. Each press is simulated by building HomeActivity from a MAIN/HOME intent. A locked press
 * bounces to LockScreenActivity. An unlocked one starts the preferred launcher, or shows the
 * launcher_chooser dialog when none is stored or it cannot start; the pick is saved under
 * preferred_launcher.
 */
package com.peldatia.locker;

import static com.peldatia.locker.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.peldatia.locker.home.HomeActivity;
import com.peldatia.locker.home.HomeSettingGuideActivity;
import com.peldatia.locker.notification.NotiAlarmManager;
import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(app);
    private final ComponentName home = new ComponentName(app, HomeActivity.class);

    @Test
    public void homeKeyGoesThroughTheLocker() throws Exception {
        installLauncher();
        // A second home app, so the setting offers a choice besides LAUNCHER.
        install(new ComponentName("com.example.other", "com.example.other.Home"));
        FragmentActivity lockScreen = bootAfterTutorial();
        openPreferences(lockScreen);
        tap(lockScreen, "Lock the home button");
        // Turning the option on enables the HomeActivity component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(home));
        tap(lockScreen, "Set home app");
        Intent chooser = shadowOf(lockScreen).getNextStartedActivityForResult().intent;
        // The locker becomes default home, and the chooser's intent is delivered to HomeActivity,
        // as the system would deliver it, before the OK result returns.
        setDefaultHome(home);
        Robolectric.buildActivity(HomeActivity.class, new Intent(chooser).setComponent(home)).setup();
        shadowOf(lockScreen).receiveResult(chooser, Activity.RESULT_OK, null);
        idle(1000);
        assertNotNull(find(lockScreen.getWindow().getDecorView(), LAUNCHER.getPackageName()));
        tap(lockScreen, "Home app :");
        tap(lockScreen, "com.example.other");
        assertEquals("com.example.other", prefs.getString("preferred_launcher", null));
        closeMenus(lockScreen);

        // Locked: home shows the lock screen again.
        shadowOf(app).clearNextStartedActivities();
        // HomeActivity is already finishing right after setup, and the start read next is the lock
        // screen.
        assertTrue(pressHome().get().isFinishing());
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Unlocked: home goes on to the preferred launcher.
        lockScreen.finish();
        pressHomeUnlocked();
        // The unlocked press starts the stored package.
        assertEquals("com.example.other", shadowOf(app).getNextStartedActivity().getPackage());
        // With no preferred launcher, the chooser dialog stores the one picked.
        prefs.edit().remove("preferred_launcher").commit();
        pickInChooser(pressHome().get());
        assertEquals(LAUNCHER.getPackageName(), prefs.getString("preferred_launcher", null));

        // With a PIN and the launcher as home again, the hourly alarm posts the home key reminder.
        prefs.edit().putString("setting_security_type", "PIN").putString("PIN", "1234").commit();
        setDefaultHome(LAUNCHER);
        // The alarm's PendingIntent is sent directly instead of waiting for it to fire.
        alarm(NotiAlarmManager.ACTION_SERVIE_NOTI).send();
        idle(1000);
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notification_home_key);
        // The reminder's content intent opens the guide, whose Set home app button marks its
        // chooser request with isHomeKeySettingNoti.
        Intent opened = shadowOf(reminder.contentIntent).getSavedIntent();
        HomeSettingGuideActivity guide = Robolectric.buildActivity(HomeSettingGuideActivity.class, opened).setup().get();
        idle(1000);
        tap(guide, "Set home app");
        assertTrue(shadowOf(guide).getNextStartedActivityForResult().intent.getBooleanExtra("isHomeKeySettingNoti", false));
    }

    @Test
    public void goneLauncherLeavesTheChooserOpen() throws Exception {
        install(LAUNCHER);
        // Enabled directly instead of through the setting.
        app.getPackageManager().setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        prefs.edit().putString("preferred_launcher", "com.example.gone").commit();
        // With activity checking on, the shadow throws when no installed activity matches a start,
        // as with the missing com.example.gone.
        shadowOf(app).checkActivities(true);
        ActivityController<HomeActivity> homeActivity = pressHomeUnlocked();
        // The failed start leaves HomeActivity open with the chooser; picking LAUNCHER stores it
        // and then finishes the activity.
        assertFalse(homeActivity.get().isFinishing());
        pickInChooser(homeActivity.get());
        assertEquals(LAUNCHER.getPackageName(), prefs.getString("preferred_launcher", null));
        assertTrue(homeActivity.get().isFinishing());
    }

    /** The system opens the home activity for the home key. */
    private ActivityController<HomeActivity> pressHome() {
        // The explicit component makes Robolectric build the locker's activity; setup runs create,
        // start and resume.
        Intent homeKey = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(home);
        return Robolectric.buildActivity(HomeActivity.class, homeKey).setup();
    }

    /** Unlocked, the home activity first brings itself to the top again. */
    private ActivityController<HomeActivity> pressHomeUnlocked() {
        // The intent HomeActivity started during setup is fed back to it as a new intent between
        // pause and resume; it is read from the application's queue, so no earlier start may be
        // left unread there.
        return pressHome().pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
    }

    private static void pickInChooser(FragmentActivity homeActivity) {
        idle(1000);
        // The chooser is found by its fragment tag, and LAUNCHER is tapped by its package name
        // inside the dialog's own window, which is separate from the activity's.
        DialogFragment chooser = (DialogFragment) homeActivity.getSupportFragmentManager().findFragmentByTag("launcher_chooser");
        tap(chooser.getDialog().getWindow().getDecorView(), LAUNCHER.getPackageName());
    }
}
