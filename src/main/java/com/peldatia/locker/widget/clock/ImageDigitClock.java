/*
 * Shows the time as a row of digit images: each updateTime discards the old children, formats the
 * calendar as "hh:mm" (12-hour) or "kk:mm" (24-hour), and adds one ImageView per character. In
 * 12-hour mode an AM or PM image follows the digits. Drawables are looked up by name with a
 * "_dark" or "_bright" suffix, chosen from the theme or from the background brightness reported
 * through adaptToBackground, and the unsuffixed name is the fallback.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldatia.locker.widget.R;

import java.util.Calendar;

@SuppressWarnings("ALL")
public class ImageDigitClock extends Clock {
    public ImageDigitClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Last brightness reported by adaptToBackground; it only affects drawable choice while
     * backgroundAdaptive is set.
     */
    private boolean hasBrightBackground = false;

    /**
     * Redraws right away because the suffix of every digit drawable depends on the new brightness;
     * the call does nothing when the clock is not adaptive.
     */
    @Override
    public void adaptToBackground(boolean isBright) {
        if (backgroundAdaptive) {
            this.hasBrightBackground = isBright;
            updateTime();
        }
    }

    /**
     * An empty or null format item selects the 12-hour format with an AM/PM image; any other value
     * selects 24-hour.
     */
    private boolean isDefaultTimeFormat() {
        return TextUtils.isEmpty(getItemValue(R.id.widget_image_digit_clock_format));
    }

    @Override
    public void updateTime() {
        super.updateTime();
        // Clears the previous digits; without this each tick would append another row of images.
        removeAllViewsInLayout();

        Calendar calendar = getCalendar();
        // Example: at 9:05 PM the default format gives "09:05", which becomes five images (0, 9,
        // colon, 0, 5) followed by the PM image; the 24-hour format gives "21:05" with no AM/PM
        // image.
        CharSequence s = DateFormat.format(isDefaultTimeFormat() ? ClockFieldDefaultType.getFormat() : ClockField24HourType.getFormat(), getCalendar());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            addView(newDigitImage(c));
        }

        if (isDefaultTimeFormat()) {
            ImageView amPmImageView = newAmPmImageView(calendar);
            if (amPmImageView != null) {
                addView(amPmImageView);
            }
        }
    }

    /**
     * Example for "bg_clock_digit_7": when not adaptive, a bright theme yields
     * "bg_clock_digit_7_dark" and a dark one "_bright"; when adaptive, a bright background yields
     * "_dark". Returns 0 when neither the suffixed nor the plain name exists.
     */
    private int getBgAdaptedResId(String resName) {
        String applied = resName;
        if (!backgroundAdaptive) {
            if (brightTheme) {
                applied += "_dark";
            } else {
                applied += "_bright";
            }
        } else {
            if (hasBrightBackground) {
                applied += "_dark";
            } else {
                applied += "_bright";
            }
        }

        int newResId = getResources().getIdentifier(applied, "drawable", getContext().getPackageName());

        if (newResId == 0) {
            // fall back to the resource without the dark/bright suffix
            newResId = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
        }
        return newResId;
    }

    private ImageView newAmPmImageView(Calendar calendar) {
        try {
            final String resName;

            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                resName= "bg_clock_am";
            } else {
                resName = "bg_clock_pm";
            }

            int themeResId = getBgAdaptedResId(resName);

            // An id of 0 makes getDrawable throw NotFoundException, which is caught below so that
            // no AM/PM image is added.
            final Drawable d = getResources().getDrawable(themeResId);
            ImageView v = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 10 px of left margin separates the AM/PM image from the minutes.
            params.setMargins(10, 0, 0, 0);
            v.setLayoutParams(params);
            v.setImageDrawable(d);
            return v;
        } catch (Resources.NotFoundException ex) {
            // no AM/PM drawable available, show none
        }
        return null;
    }

    private ImageView newDigitImage(char c) {
        ImageView v = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        v.setImageResource(matchDigitResId(c));


        return v;
    }

    private int matchDigitResId(char c) {
        String resName;
        if (':' == c) {
            resName = "bg_clock_colon";
        } else {
            // The character is appended as is, so '7' maps to "bg_clock_digit_7".
            resName =  "bg_clock_digit_" + c;
        }

        return getBgAdaptedResId(resName);
    }


    @SuppressWarnings("unused")
    public enum ClockFieldDefaultType {
        /**
         * getFormat joins the values in the order hour, divider, minute, giving "hh:mm".
         */
        HOUR("hh"), MINUTE("mm"), DIVIDER(":");

        private String value;

        ClockFieldDefaultType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static String getFormat() {
            return HOUR.getValue() + DIVIDER.getValue() + MINUTE.getValue();
        }
    }

    @SuppressWarnings("unused")
    public enum ClockField24HourType {
        /**
         * Same order as the default type, giving "kk:mm" for 24-hour display.
         */
        HOUR("kk"), MINUTE("mm"), DIVIDER(":");

        private String value;

        ClockField24HourType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static String getFormat() {
            return HOUR.getValue() + DIVIDER.getValue() + MINUTE.getValue();
        }
    }
}
