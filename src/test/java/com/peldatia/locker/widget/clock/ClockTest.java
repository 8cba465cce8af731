/*
 * Checks the theme layout's clock widgets: text, image, vector and analog clocks in 12- and
 * 24-hour forms, the date clock, a repeated draw of the vector hour, and a time-zone change. Tests
 * set the JVM default zone, and the @After method puts back the zone captured when the test
 * instance was built. The helpers read the shown time from view text, from drawable resource names
 * or from private fields through ReflectionHelpers. assertTime accepts the time of either moment
 * around the showing, so a minute turning mid-test doesn't fail it.
 */
package com.peldatia.locker.widget.clock;

import static com.peldatia.locker.theme.ThemeLayoutHost.findOne;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeLayoutHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * Captured when the instance is built, before any test changes the default zone.
     */
    private final TimeZone systemZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(systemZone);
    }

    /** The theme layout with the text, image and vector clocks' item value as the widget setting stores it. */
    private static ViewGroup showClocks(String format) {
        // showClocks(null) gives the 12-hour layout the test expects, and "24h" the 24-hour one.
        android.content.SharedPreferences.Editor editor = ThemeLayoutHost.themeSettings();
        for (String clock : new String[] {"text_digit_clock", "image_digit_clock", "vector_clock"}) {
            editor.putString("widget." + clock + ".format", format);
        }
        editor.commit();
        return ThemeLayoutHost.show();
    }

    private static String text(ViewGroup layout, Class<? extends ViewGroup> clock) {
        // Upper-casing lets "pm" and "PM" compare equal with the upper-cased expected text.
        return ((TextView) findOne(layout, clock).getChildAt(0)).getText().toString().toUpperCase();
    }

    /** The image clock's time, read from its images' drawable names. */
    private static String imageTime(ViewGroup layout) {
        ViewGroup clock = findOne(layout, ImageDigitClock.class);
        String time = "";
        for (int i = 0; i < clock.getChildCount(); i++) {
            // Prefixes are stripped from each drawable name and "colon" becomes ":", so
            // bg_clock_digit_7 reads "7" and bg_clock_colon reads ":".
            time += clock.getResources().getResourceEntryName(shadowOf(((ImageView) clock.getChildAt(i)).getDrawable())
                    .getCreatedFromResId()).replaceAll("bg_clock_(digit_)?", "").replace("colon", ":");
        }
        return time.toUpperCase();
    }

    private static String vectorTime(ViewGroup layout) {
        VectorDigitClock clock = findOne(layout, VectorDigitClock.class);
        String time = "";
        for (String digit : new String[] {"hour1", "hour2", "min1", "min2"}) {
            time += ReflectionHelpers.getField(clock, digit);
        }
        View amPm = clock.findViewById(R.id.vector_am_pm);
        // A GONE am/pm view means 24-hour form with no suffix. Otherwise enabled reads AM and
        // disabled reads PM.
        return time + (amPm.getVisibility() == View.GONE ? "" : amPm.isEnabled() ? "AM" : "PM");
    }

    /** The time of either moment is shown: the minute may turn while the test runs. */
    private static void assertTime(String format, String shown, Calendar before, Calendar after) {
        // If the text doesn't match the later moment, it must match the earlier one. At
        // 15:59:59.9, either "03:59 PM" or "04:00 PM" passes.
        if (!shown.equals(DateFormat.format(format, after).toString().toUpperCase())) {
            assertEquals(DateFormat.format(format, before).toString().toUpperCase(), shown);
        }
    }

    @Test
    public void clocksShowTheCurrentTimeIn12Or24HoursAndTheDateClockTheDate() {
        // the framework's clock (Time) set to the wall clock, in a zone where it is afternoon now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The offset makes the local hour 15. Etc/GMT signs are inverted, so with UTC at 09 the
        // offset is 6 and "Etc/GMT-6" is UTC+6. With UTC at 00 the offset is 15 > 14, giving
        // "Etc/GMT+9" and 15:00 on the previous day.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", offset > 14 ? 24 - offset : -offset)));
        Time time = new Time();
        time.setToNow();
        Calendar before = Calendar.getInstance();

        ViewGroup twelve = showClocks(null);
        ViewGroup twentyFour = showClocks("24h");

        Calendar after = Calendar.getInstance();
        assertTrue("afternoon", time.hour > 12 && before.get(Calendar.HOUR_OF_DAY) > 12);
        assertTime("hh:mm a", text(twelve, TextDigitClock.class), before, after);
        assertTime("kk:mm", text(twentyFour, TextDigitClock.class), before, after);
        assertTime("hh:mma", imageTime(twelve), before, after);
        assertTime("kk:mm", imageTime(twentyFour), before, after);
        // The vector clock has no before/after tolerance. At 15:07 it must read "0307PM" in
        // 12-hour form and "1507" in 24-hour form.
        assertEquals(String.format("%02d%02dPM", time.hour % 12, time.minute), vectorTime(twelve));
        assertEquals(String.format("%02d%02d", time.hour, time.minute), vectorTime(twentyFour));
        float analogHour = ReflectionHelpers.getField(findOne(twelve, SimpleAnalogClock.class), "mHour");
        // The analog hour includes the fraction, so 15:30:00 gives 15.5.
        assertEquals(time.hour + (time.minute + time.second / 60f) / 60f, analogHour, 0.001f);
        assertTime("EEEE, MMMM d, yyyy", text(twelve, TextDateClock.class), before, after);
    }

    /** The vector clock sets its digits; the hour view redrawn on its own (an invalidate of it) draws no more than them. */
    @Test
    public void vectorDigitsDoNotGrowOverRedraws() {
        ViewGroup layout = ThemeLayoutHost.show();
        View hour = findOne(layout, VectorDigitClock.class).findViewById(R.id.vector_hour);
        Canvas canvas = new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888));
        // One full layout draw builds the digit paths, and the hour view is then drawn twice on
        // its own. An unchanged point count from approximate(1f) shows the redraws added nothing
        // to the path.
        layout.draw(canvas);
        Path digit = ReflectionHelpers.getField(hour, "mPathDigit1");
        int points = digit.approximate(1f).length;
        hour.draw(canvas);
        hour.draw(canvas);
        assertEquals(points, digit.approximate(1f).length);
    }

    /** The zone moves a day ahead (25 hours): the date clock follows it as the time does. */
    @Test
    public void dateFollowsATimeZoneChange() {
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
        ViewGroup layout = showClocks(null);
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        Calendar before = Calendar.getInstance();
        // The default zone is changed before the broadcast and before the expected moment is
        // taken, so the date clock must pick up the zone the broadcast names.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Pacific/Kiritimati"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTime("EEEE, MMMM d, yyyy", text(layout, TextDateClock.class), before, Calendar.getInstance());
    }
}
