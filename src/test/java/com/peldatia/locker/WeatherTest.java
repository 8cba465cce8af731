/*
 * Tests of weather fetching and its widget. A local HTTP server on port 8089 answers
 * /weather/current through WeatherHandler and counts every request; moveTo sets the shadow
 * LocationManager's last known network position; the lock screen is booted and its location
 * consent dialog answered. Fetches run off the main thread, so waitFor alternates running the main
 * looper and sleeping until a condition holds. ReceiverContextShadow makes getApplicationContext
 * fall back to the test application when a context has none.
 */
package com.peldatia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.peldatia.locker.stubserver.WeatherHandler;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.weather.WeatherStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Weather: the scheduled fetch for the device's position, its consent, and the widget showing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.ReceiverContextShadow.class)
public class WeatherTest {

    /**
     * Robolectric hands a receiver the sender's context where a phone hands the registering one;
     * the weather widget sends from the theme's package context, which has no application.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ReceiverContextShadow extends ShadowContextImpl {
        /**
         * The ContextImpl instance this shadow stands over.
         */
        @RealObject
        private Context real;

        @Implementation
        protected Context getApplicationContext() {
            // Calls the real implementation, bypassing this shadow; only a null result is replaced
            // by the test application.
            Context app = Shadow.directlyOn(real, ShadowContextImpl.CLASS_NAME, "getApplicationContext");
            return app != null ? app : RuntimeEnvironment.getApplication();
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() {
        // a user who finished the tutorial and its coach marks
        ContextUtils.getLockerDefaultSharedPreferences(app).edit().putBoolean("tutorial_needed", false)
                .putString("needed_coaches", "").commit();
    }

    @After
    public void tearDown() {
        // Stays null in tests that never start the server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void agreedFetchesForThePositionAndTheWidgetShowsItInTheChosenUnit() throws Exception {
        startServer();
        // Sets the widget's unit in the theme preferences; the readings asserted below are in that
        // unit.
        ContextUtils.getThemeSharedPreferences(app, app.getPackageName()).edit().putString("widget.weather.type", "f").commit();
        moveTo(35.1, 129.0);
        Activity lockScreen = LockerHost.boot();
        // Nothing may be fetched before the user agrees.
        assertEquals(0, requests.get());

        answerLocationDialog(lockScreen, AlertDialog.BUTTON_POSITIVE);
        // Up to 15 seconds for the fetch and the widget to show the city.
        assertTrue(waitFor(15000, () -> "Busan".equals(text(lockScreen, R.id.weather_address))));
        assertEquals("68", text(lockScreen, R.id.weather_temp));

        moveTo(37.5, 127.0);
        // Keeps the last scheduled alarm whose broadcast action is the weather service's.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (WeatherStatus.ACTION_SERVICE_WEATHER.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled;
            }
        }
        // Firing the alarm by hand stands for the next periodic fetch, now at the new position.
        alarm.operation.send();
        assertTrue(waitFor(15000, () -> "Seoul".equals(text(lockScreen, R.id.weather_address))));
        assertEquals("64", text(lockScreen, R.id.weather_temp));
        // The fetch repeats hourly.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
    }

    @Test
    public void withoutConsentNothingIsFetchedAndTheWidgetStaysHidden() throws Exception {
        startServer();
        moveTo(37.5, 127.0);
        Activity lockScreen = LockerHost.boot();
        answerLocationDialog(lockScreen, AlertDialog.BUTTON_NEGATIVE);
        // Sending the service broadcast directly still must not fetch without consent.
        lockScreen.sendBroadcast(new Intent(WeatherStatus.ACTION_SERVICE_WEATHER));

        // No request within 3 seconds: waitFor returns false when time runs out.
        assertFalse(waitFor(3000, () -> requests.get() > 0));
        assertNull(lockScreen.findViewById(R.id.weather));
        // No weather is stored when nothing was fetched.
        assertTrue(ContextUtils.getLockerSharedPreferences(app, "weather").getAll().isEmpty());
    }

    @Test
    public void anUnreachableServerLeavesTheLastStoredWeatherShown() throws Exception {
        // No server is started here, so this stored weather is all the widget can show.
        ContextUtils.getLockerSharedPreferences(app, "weather").edit().putString("service_current_weather",
                "{\"code\":0,\"weather\":{\"temp\":284.0,\"weatherId\":701},\"location\":{\"cityName\":\"London\"}}").commit();
        // Consent is stored up front, so no dialog needs an answer.
        ContextUtils.getLockerDefaultSharedPreferences(app).edit().putInt(LockerApplication.KEY_AGREE_LOCATION, 1).commit();
        moveTo(37.5, 127.0);
        Activity lockScreen = LockerHost.boot();

        // the fetch MainService starts on registering fails in the background
        assertTrue(waitFor(15000, () -> !ShadowLog.getLogsForTag("roboguice").isEmpty()));
        assertEquals("London", text(lockScreen, R.id.weather_address));
        assertEquals("11", text(lockScreen, R.id.weather_temp));
    }

    private void startServer() throws Exception {
        WeatherHandler handler = new WeatherHandler();
        // The port is fixed, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(8089), 0);
        // Each request is counted before WeatherHandler answers it.
        server.createContext("/weather/current", exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        server.start();
    }

    private void moveTo(double latitude, double longitude) {
        // Only the last known network location is set; no location updates are delivered.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private static void answerLocationDialog(Activity lockScreen, int button) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) lockScreen).getSupportFragmentManager()
                .findFragmentByTag("location_agree");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Runs the main looper so the click's effects happen before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Null when the view is absent, as when the widget is hidden.
        return view == null ? null : view.getText().toString();
    }

    /** Runs the main looper while background work goes on, until done or the time is up. */
    private static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // Sleeps 50 ms between rounds so background threads can make progress.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
