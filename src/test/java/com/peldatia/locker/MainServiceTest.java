/*
 * Drives MainService under Robolectric as the system would and checks what it does in reply: the
 * lock-screen intents it starts on screen off and on other broadcasts, the TYPE_SYSTEM_ERROR
 * windows it adds for float mode and the status-bar guard, the task order it restores in hidden
 * mode, and the restart alarm it schedules after a crash. Each test starts from a stored PIN and
 * overlay permission set in userSetPin. Most tests then boot through LockerHost, so the service
 * exists and its binding is connected. The helpers send a broadcast, drain the main looper and
 * then read what the shadows recorded.
 */
package com.peldatia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.peldatia.locker.home.HomeActivity;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.CryptoUtils;
import com.peldatia.locker.util.LockUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The service's side: screen off, security modes, status-bar lock, calls, restart after a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainServiceTest.TaskSwitcher.class)
public class MainServiceTest {

    /** The system's task switcher: moving a task to the front puts it on top of the list. */
    @Implements(ActivityManager.class)
    public static class TaskSwitcher extends ShadowActivityManager {
        /**
         * Copies up to ten tasks from the shadow's list, moves the one with the matching id to
         * index 0 and stores the list back, so [2, 1] with taskId 1 becomes [1, 2]. An unknown id
         * leaves the list unchanged.
         */
        @Implementation
        public void moveTaskToFront(int taskId, int flags) {
            List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(getRunningTasks(10));
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.id == taskId) {
                    // Removing inside the for-each loop only works because the method returns
                    // right after, before the iterator advances again.
                    tasks.remove(task);
                    tasks.add(0, task);
                    setTasks(tasks);
                    return;
                }
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests write with commit rather than apply, so each value is stored before the next
     * broadcast reaches the service.
     */
    private final SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(app);
    private final ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    /**
     * Runs before every test: stores PIN 1234 in encrypted form, marks the tutorial and coach
     * marks as done, and allows drawing over other apps.
     */
    @Before
    public void userSetPin() throws Exception {
        prefs.edit().putBoolean("tutorial_needed", false).putString("needed_coaches", "")
                .putString("setting_security_type", "PIN").putString("PIN", CryptoUtils.encryptPin(app, "1234")).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void screenOffAlarmAndCoverOpenLockScreen() {
        LockerHost.boot();
        // The preference is a string, and the intent extra carries it times 1000, so "30" comes
        // back as 30000.
        prefs.edit().putString("setting_security_locked_duration_time", "30").commit();
        Intent lock = screenOff();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("launchedByService", false));
        assertEquals(30000, lock.getLongExtra("locked_duration_time", 0));
        // The stamp only has to be recent; five seconds leaves room for the broadcast and the
        // looper run.
        assertTrue(System.currentTimeMillis() - lock.getLongExtra("last_lock_time", 0) < 5000);

        prefs.edit().putString("setting_security_locked_duration_time", "3000000").commit();
        // 3000000 times 1000 is 3000000000, which is above Integer.MAX_VALUE (2147483647), so this
        // checks that the extra is a long computed without int overflow.
        assertEquals(3000000000L, screenOff().getLongExtra("locked_duration_time", 0));

        prefs.edit().remove("PIN").commit();
        // Without a stored PIN the intent is still started, but it carries no duration extra.
        assertFalse(screenOff().hasExtra("locked_duration_time"));

        // a dismissed alarm or a closed cover brings the lock screen back too
        assertTrue(opened(new Intent("com.android.deskclock.ALARM_DISMISS")).getBooleanExtra("launchedByService", false));
        assertTrue(opened(new Intent("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")
                .putExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0)).getBooleanExtra("launchedByService", false));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // While the phone rings, screen off starts no activity, so opened returns null.
        assertNull(screenOff());
    }

    @Test
    public void floatModeCoversOtherAppsUntilTheLockScreenIsBack() {
        prefs.edit().putString("setting_security_mode", "FLOAT").commit();
        // home-button lock on, so the locker is the default home; another app is on top
        LockUtils.enableComponent(app, app.getPackageManager(), HomeActivity.class, true);
        // The browser, task 2, is above the locker's task 1, so the locker is not in front when
        // the lock arrives.
        shadowOf(activityManager).setTasks(Arrays.asList(task(2, "com.example.browser"), task(1, app.getPackageName())));
        LockerHost.boot();

        // Sent on the local bus, where boot has just left only this run's receivers.
        lockBroadcast("com.peldatia.locker.SCREEN_LOCK", "FLOAT");
        View overlay = overlay();
        assertTrue(overlay != null);

        // a ringing call lets the phone through; when it ends the overlay is back
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // The overlay is removed while the call state is ringing and is added again once the state
        // returns to idle.
        assertNull(overlay());
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(overlay() != null);

        // after a change of language the overlay, in the new language, is the one a tap takes down
        Configuration french = new Configuration(app.getResources().getConfiguration());
        french.setLocale(Locale.FRENCH);
        ((Application) app).onConfigurationChanged(french);
        // Draining the looper lets any work posted on the configuration change finish before the
        // overlay is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay() != null);

        // a tap opens the lock screen and takes the overlay down
        overlay().performClick();
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(lock.getBooleanExtra("need_force_unlock", false));
        // idleFor moves the clock two seconds and runs delayed tasks, which a plain idle would
        // leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(overlay());
    }

    @Test
    public void endedServiceLeavesNoWindowsAndEndsWhenTheLockerIsOff() {
        prefs.edit().putString("setting_security_mode", "FLOAT").commit();
        LockUtils.enableComponent(app, app.getPackageManager(), HomeActivity.class, true);
        shadowOf(activityManager).setTasks(Arrays.asList(task(2, "com.example.browser"), task(1, app.getPackageName())));
        // Clears the singleton so receivers registered by an earlier test in this JVM don't answer
        // these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created directly, without boot, so no activity is open and no binding is connected.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        lockBroadcast("com.peldatia.locker.SCREEN_LOCK", "FLOAT");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.peldatia.locker.LOCK_STATUSBAR"));
        shadowOf(Looper.getMainLooper()).idle();
        // Two windows are expected: the full-height overlay and the status-bar guard.
        assertEquals(2, systemWindows().size());
        service.destroy();
        assertTrue(systemWindows().isEmpty());

        // the user turned the locker off: its receivers were never registered
        prefs.edit().putBoolean("setting_enable_locker", false).commit();
        // This only has to run without throwing; destroy must cope with receivers that were never
        // registered.
        Robolectric.buildService(MainService.class).create().destroy();
    }

    @Test
    public void hiddenModeBringsTheLockScreenBackToFront() throws Exception {
        prefs.edit().putString("setting_security_mode", "HIDDEN").commit();
        LockerHost.boot();
        // The tasks are set after boot, so the browser is on top when the lock broadcast comes.
        shadowOf(activityManager).setTasks(Arrays.asList(task(2, "com.example.browser"), task(1, app.getPackageName())));

        lockBroadcast("com.peldatia.locker.SCREEN_LOCK", "HIDDEN");
        // The looper is not idled after the sleep, so the reorder comes from work off the main
        // looper and needs real time to pass.
        Thread.sleep(1200); // the service's watch lasts about a second
        // Task 1 is the locker's task; TaskSwitcher puts it at index 0 when the service moves it
        // to the front.
        assertEquals(1, activityManager.getRunningTasks(1).get(0).id);
    }

    @Test
    public void statusBarLockFollowsSettingAndCover() {
        LockerHost.boot();
        assertTrue(statusBarLocked());

        app.sendBroadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        shadowOf(Looper.getMainLooper()).idle();
        // A cover reported as not open takes the guard down, and an open one puts it back.
        assertFalse(statusBarLocked());
        app.sendBroadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statusBarLocked());

        prefs.edit().putBoolean("setting_security_disable_statusbar", false).commit();
        // The setting is read on the next screen off, which goes through LockerHost so that the
        // open lock screen receives the intent.
        LockerHost.screenOff();
        assertFalse(statusBarLocked());
    }

    @Test
    public void crashSchedulesServiceRestart() {
        // Calls the process's default handler the way a thread crash would, without throwing
        // anything.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // shadowOf on the alarm's PendingIntent gives the intent it was built from.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(RestartServiceReceiver.ACTION_RESTART, restart.getAction());
    }

    private Intent screenOff() {
        return opened(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /** The activity the broadcast opens, if any. */
    private Intent opened(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the oldest recorded start and returns it, so a start left
        // over from earlier would come back here first.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void lockBroadcast(String action, String mode) {
        // Security type PIN and the given mode go as extras; the looper is drained afterwards, so
        // the receiver's work is done before the caller checks windows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(action).putExtra("security_type", "PIN").putExtra("security_mode", mode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phoneState(int callState, String state) {
        // The call state is set before the broadcast, so code that reads TelephonyManager and code
        // that reads the extra see the same state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityManager.RunningTaskInfo task(int id, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        return task;
    }

    /** The windows the service puts over everything: the full-screen overlay and the status-bar guard. */
    private List<View> systemWindows() {
        List<View> result = new ArrayList<>();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Only TYPE_SYSTEM_ERROR windows count, so the activity's own window is never included.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                result.add(view);
            }
        }
        return result;
    }

    private View overlay() {
        for (View view : systemWindows()) {
            // A MATCH_PARENT height marks the overlay; the method returns the first such window,
            // or null.
            if (view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                return view;
            }
        }
        return null;
    }

    private boolean statusBarLocked() {
        for (View view : systemWindows()) {
            // Any system window that is not full height counts as the status-bar guard.
            if (view.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) {
                return true;
            }
        }
        return false;
    }
}
