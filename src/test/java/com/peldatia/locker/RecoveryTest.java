/*
 * Checks two recovery paths: PackageManagerReceiver's response to removal of the theme in use, and
 * the restart alarm bringing MainService back. The removal test first sends the removal with
 * EXTRA_REPLACING set and expects the theme and its preferences to stay. It then sends it without
 * that extra and expects the app's own package as the theme and the theme's preferences cleared.
 * The service test ends the service, fires the restart alarm, expects MainService to be started,
 * and then checks that creating the service leaves no restart alarm pending.
 */
package com.peldatia.locker;

import static com.peldatia.locker.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A theme package removed from the phone, and MainService ended. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private static final String THEME = "com.peldatia.locker.theme.blue";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ContextUtils.getLockerDefaultSharedPreferences(app);
    private final SharedPreferences themePrefs = ContextUtils.getThemeSharedPreferences(app, THEME);

    @Test
    public void removedThemeGivesWayToTheDefaultButAnUpdateKeepsIt() {
        prefs.edit().putString("current.theme", THEME).commit();
        themePrefs.edit().putBoolean("widget_clock", false).commit();
        // Robolectric registers manifest receivers by action alone, so the system's broadcast,
        // which has data, is addressed to the receiver here.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + THEME))
                .setClass(app, PackageManagerReceiver.class);
        // The extra is added to a copy, so the later send of removed goes without EXTRA_REPLACING.
        app.sendBroadcast(new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        idle(100);
        assertEquals(THEME, prefs.getString("current.theme", null));
        assertTrue(themePrefs.contains("widget_clock"));

        app.sendBroadcast(removed);
        idle(100);
        assertEquals(app.getPackageName(), prefs.getString("current.theme", null));
        assertTrue(themePrefs.getAll().isEmpty());
    }

    @Test
    public void endedServiceIsStartedAgainByTheAlarm() throws Exception {
        Robolectric.buildService(MainService.class).create().destroy();
        alarm(RestartServiceReceiver.ACTION_RESTART).send();
        idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MainService.class, started).create();
        // After the service is created again, no restart alarm may remain scheduled.
        assertNull(alarm(RestartServiceReceiver.ACTION_RESTART));
    }
}
