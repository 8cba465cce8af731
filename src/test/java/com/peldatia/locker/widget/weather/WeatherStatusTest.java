/*
 * This Robolectric test checks the lock screen's weather widget against stored weather JSON.
 * weatherStored writes the JSON into the "weather" preferences and sends the widget's broadcast.
 * It then runs the main looper so that the receiver has handled it before any assertion. The test
 * picks Fahrenheit in the theme settings, stores one answer, boots the lock screen and checks the
 * temperature, the unit mark, the description and the place. It then stores a second answer while
 * the screen is up and checks that the views follow it.
 */
package com.peldatia.locker.widget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.LockerHost;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeLayoutHost;
import com.peldatia.locker.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeatherStatusTest {
    /**
     * The same application serves the preferences, the broadcasts and the reflective context
     * patch.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores the weather answer as WeatherTask does and tells the lock screen. */
    private void weatherStored(String weather, String location) {
        ContextUtils.getLockerSharedPreferences(app, "weather").edit()
                .putString("service_current_weather", "{\"weather\":" + weather + ",\"location\":" + location + "}").commit();
        // The broadcast is sent only after commit, so a receiver that reads the preferences sees
        // the new value.
        app.sendBroadcast(new Intent(WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER));
        // Idling the main looper runs the queued receiver now, so the caller can assert right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherWidgetShowsTemperatureUnitAndPlaceOfStoredWeather() {
        // Robolectric gives a receiver the sender's context, here the widget's theme package
        // context: let that reach the application, as the receiver's own context does on a phone.
        Map<String, Object> resourcePackages = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mResourcePackages");
        resourcePackages.put(app.getPackageName(), new WeakReference<Object>(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo")));
        // These values are committed before boot, so the lock screen starts with the tutorial off
        // and the location agreement set to 1.
        ContextUtils.getLockerDefaultSharedPreferences(app).edit().putBoolean("tutorial_needed", false)
                .putInt(LockerApplication.KEY_AGREE_LOCATION, 1).commit();
        // The type "f" selects Fahrenheit for the widget.weather.type setting; the expected
        // temperatures below are in Fahrenheit.
        ThemeLayoutHost.themeSettings().putString("widget.weather.type", "f").commit();
        // The expected values fit reading temp as kelvin and rounding: (295.4-273.15)×1.8+32 =
        // 72.05 gives "72", and 801 is expected to show as "Few clouds".
        weatherStored("{\"temp\":\"295.4\",\"weatherId\":801}", "{\"cityName\":\"Springfield\"}");

        // The lock screen is booted after the weather is stored, so the first values are checked
        // without any further broadcast.
        Activity lockScreen = LockerHost.boot();

        assertEquals("72", text(lockScreen, R.id.weather_temp));
        // The temperature view is disabled to mark Fahrenheit, as the assertion message says.
        assertFalse("Fahrenheit mark", lockScreen.findViewById(R.id.weather_temp).isEnabled());
        assertEquals("Few clouds", text(lockScreen, R.id.weather_desc));
        assertEquals("Springfield", text(lockScreen, R.id.weather_address));
        // without a city name, the place is the second-to-last name of the location
        weatherStored("{\"temp\":\"273\",\"weatherId\":500}",
                "{\"nameList\":[{\"longName\":\"Country\"},{\"longName\":\"Shelbyville\"},{\"longName\":\"Main St\"}]}");
        // With the unit still "f", (273-273.15)×1.8+32 = 31.73 rounds to "32", shown by the
        // already-running lock screen after the broadcast.
        assertEquals("32", text(lockScreen, R.id.weather_temp));
        // The names are Country, Shelbyville and Main St, so the second-to-last of the three,
        // Shelbyville, becomes the place.
        assertEquals("Shelbyville", text(lockScreen, R.id.weather_address));
    }
}
