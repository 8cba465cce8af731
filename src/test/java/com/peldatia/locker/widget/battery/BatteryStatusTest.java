/*
 * Sends ACTION_BATTERY_CHANGED broadcasts to the battery widget of the theme layout and checks its
 * text and enabled state, where enabled marks charging. batteryChanged idles the main looper after
 * each broadcast, so receivers have run before the assertions.
 */
package com.peldatia.locker.widget.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.peldatia.locker.theme.ThemeLayoutHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {

    private static void batteryChanged(boolean present, int level, int scale, int status) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
        // Receivers run on the main looper, so idling it delivers the broadcast before the next
        // line reads the widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryWidgetShowsLevelAndChargingStateOfBatteryChanged() {
        BatteryStatus battery = ThemeLayoutHost.findOne(ThemeLayoutHost.show(), BatteryStatus.class);

        // Level 45 of scale 50 must show 90%, since 45 * 100 / 50 = 90. A widget that ignored the
        // scale would show 45%.
        batteryChanged(true, 45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Battery 90%", battery.getText().toString());
        // Enabled stands for charging, so it must flip to false on the discharging report.
        assertTrue("charging mark", battery.isEnabled());

        batteryChanged(true, 20, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery 20%", battery.getText().toString());
        assertFalse(battery.isEnabled());

        // a report without a battery changes nothing
        batteryChanged(false, 80, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Battery 20%", battery.getText().toString());
    }

    /**
     * Checks that after the widget is removed and added again, it still receives the broadcast and
     * updates its text.
     */
    @Test
    public void batteryWidgetShownAgainStillShowsBatteryChanged() {
        BatteryStatus battery = ThemeLayoutHost.findOne(ThemeLayoutHost.show(), BatteryStatus.class);
        ViewGroup parent = (ViewGroup) battery.getParent();

        parent.removeView(battery);
        parent.addView(battery, 0);
        batteryChanged(true, 30, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("Battery 30%", battery.getText().toString());
        // The widget is detached once more after the check.
        parent.removeView(battery);
    }
}
