/*
 * Switches widgets and their options in the widget setting by clicking labels through MenuHost,
 * then checks the lock screen's views and the stored preferences. Turning on the weather widget
 * asks for consent. Agree switches it on and shows its options, while Disagree keeps it off and
 * stores 0 under "allow_location". row climbs from a label to the row that holds its check boxes.
 */
package com.peldatia.locker.theme.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.MenuHost;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeWidgetPreferences;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.clock.TextDateClock;
import com.peldatia.locker.widget.clock.TextDigitClock;
import com.peldatia.locker.widget.weather.WeatherStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widget setting opened from the lock screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingTest {

    /**
     * Changes date, text clock and weather settings, then checks what the lock screen shows and
     * the stored weather unit.
     */
    @Test
    public void widgetsAndOptionsChangeTheLockScreen() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Widgets");
        MenuHost.click(lockScreen, "Date");
        ((CheckBox) row(lockScreen, "Text clock").findViewById(R.id.item_checkbox)).performClick();
        MenuHost.click(lockScreen, "Weather");
        MenuHost.click(lockScreen, "Agree");
        ViewGroup weather = row(lockScreen, "Weather");
        assertTrue(((CheckBox) weather.findViewById(R.id.widget_toggle)).isChecked());
        assertEquals(View.VISIBLE, weather.findViewById(R.id.item_layout).getVisibility());
        // Choosing °F unchecks °C in the same row and is stored as "f" under widget.weather.type.
        MenuHost.click(lockScreen, "°F");
        assertFalse(((CheckBox) MenuHost.find(weather, "°C")).isChecked());

        lockScreen.onBackPressed();
        lockScreen.onBackPressed();
        MenuHost.idle();
        View screen = lockScreen.getWindow().getDecorView();
        // After two back presses, the lock screen has a text digit clock showing hours and minutes
        // in two digits each, no date clock, and a weather widget.
        assertTrue(MenuHost.first(MenuHost.first(screen, TextDigitClock.class), TextView.class).getText().toString().matches("\\d\\d:\\d\\d"));
        assertNull(MenuHost.first(screen, TextDateClock.class));
        assertNotNull(MenuHost.first(screen, WeatherStatus.class));
        assertEquals("f", new ThemeWidgetPreferences(lockScreen).getItemValue("widget.weather.type", null));
    }

    /**
     * Declining consent leaves the weather toggle off with its options gone.
     */
    @Test
    public void weatherStaysOffWithoutConsent() throws Exception {
        LockScreenActivity lockScreen = MenuHost.openMenu();
        MenuHost.click(lockScreen, "Widgets");
        MenuHost.click(lockScreen, "Weather");
        MenuHost.click(lockScreen, "Disagree");
        ViewGroup weather = row(lockScreen, "Weather");
        assertFalse(((CheckBox) weather.findViewById(R.id.widget_toggle)).isChecked());
        assertEquals(View.GONE, weather.findViewById(R.id.item_layout).getVisibility());
        // The default of -1 tells a key that was never stored apart from a stored 0.
        assertEquals(0, ContextUtils.getLockerDefaultSharedPreferences(lockScreen).getInt("allow_location", -1));
    }

    private static ViewGroup row(LockScreenActivity lockScreen, String widgetName) {
        // A label's grandparent is the row layout that holds the widget's check boxes and options.
        return (ViewGroup) MenuHost.find(lockScreen.getWindow().getDecorView(), widgetName).getParent().getParent();
    }
}
