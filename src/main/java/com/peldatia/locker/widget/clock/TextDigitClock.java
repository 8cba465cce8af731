/*
 * Shows the current time, either in separate hour, minute, divider and am/pm field views from the
 * inflated layout, or in one TextView with a small superscript am/pm suffix. The
 * widget_text_digit_clock_format item picks the mode: empty means 12-hour "hh:mm" with am/pm, and
 * non-empty means 24-hour "kk:mm" with no suffix. onFinishInflate fixes the layout mode by child
 * count, updateTime renders, and adaptToBackground recolors whichever views are in use.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;

import java.util.Calendar;

public class TextDigitClock extends Clock<TextView> {

    private boolean hasLayout = false;
    private TextClockField hour;
    private TextClockField minute;
    private TextClockField divider;
    private TextClockField amPm;

    /**
     * These are android.text.format.DateFormat patterns for 12-hour display; getFormat joins them
     * into "hh:mm".
     */
    public static enum ClockFieldDefaultType {
        HOUR("hh"),
        MINUTE("mm"),
        DIVIDER(":");

        private String value;

        ClockFieldDefaultType(String value) {
            this.value = value;
        }

        public static String getFormat() {
            return HOUR.getValue() + DIVIDER.getValue() + MINUTE.getValue();
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * These are the 24-hour counterparts; getFormat joins them into "kk:mm".
     */
    public static enum ClockField24HourType {
        HOUR("kk"),
        MINUTE("mm"),
        DIVIDER(":");

        private String value;

        ClockField24HourType(String value) {
            this.value = value;
        }

        public static String getFormat() {
            return HOUR.getValue() + DIVIDER.getValue() + MINUTE.getValue();
        }

        public String getValue() {
            return value;
        }
    }

    public TextDigitClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is built from the same attributes but is added as a child only when the layout
        // has no children.
        setClockView(new TextView(context, attrs));
    }

    /**
     * A null color leaves the current color unchanged. Layout mode uses all four field views
     * without null checks, so a layout with children must provide all four ids.
     */
    @Override
    public void adaptToBackground(boolean hasBrightBackground) {
        if (backgroundAdaptive) {
            if (hasLayout) {
                if (!hasBrightBackground && brightColor != null) {
                    hour.setTextColor(brightColor);
                    minute.setTextColor(brightColor);
                    divider.setTextColor(brightColor);
                    amPm.setTextColor(brightColor);
                } else if (hasBrightBackground && darkColor != null) {
                    hour.setTextColor(darkColor);
                    minute.setTextColor(darkColor);
                    divider.setTextColor(darkColor);
                    amPm.setTextColor(darkColor);
                }
            } else {
                TextView v = getClockView();
                if (v != null) {
                    if (!hasBrightBackground && brightColor != null) {
                        v.setTextColor(brightColor);
                    } else if (hasBrightBackground && darkColor != null) {
                        v.setTextColor(darkColor);
                    }
                }
            }
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are counted before the clock view is added, so only views from the XML
        // decide the mode.
        hasLayout = getChildCount() > 0;
        if (hasLayout) {
            hour = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_hour));
            minute = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_minute));
            divider = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_divider));
            amPm = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_clock_am_pm));
        } else {
            addView(getClockView());
        }
    }

    @Override
    public void updateTime() {
        super.updateTime();
        if (hasLayout) {
            updateLayout();
        } else {
            updateTextView();
        }
    }

    /**
     * For example, at 14:05 in 12-hour mode this shows hour "02", minute "05", divider ":" and a
     * visible " pm". In 24-hour mode the am/pm view is set to GONE, so it takes no space.
     */
    private void updateLayout() {
        boolean isTimeFormat = isDefaultTimeFormat();
        if (hour != null) {
            hour.setText(DateFormat.format(isTimeFormat ? ClockFieldDefaultType.HOUR.getValue() : ClockField24HourType.HOUR.getValue(), getCalendar()));
        }

        if (minute != null) {
            minute.setText(DateFormat.format(isTimeFormat ? ClockFieldDefaultType.MINUTE.getValue() : ClockField24HourType.MINUTE.getValue(), getCalendar()));
        }

        if (divider != null) {
            divider.setText(isTimeFormat ? ClockFieldDefaultType.DIVIDER.getValue() : ClockField24HourType.DIVIDER.getValue());
        }

        if (amPm != null) {
            if (isTimeFormat) {
                amPm.setVisibility(View.VISIBLE);
                if (getCalendar().get(Calendar.AM_PM) == Calendar.AM) {
                    amPm.setText(" am");
                } else if (getCalendar().get(Calendar.AM_PM) == Calendar.PM) {
                    amPm.setText(" pm");
                }
            } else {
                amPm.setVisibility(View.GONE);
            }
        }

    }

    /**
     * For example, 09:30 AM becomes "09:30 am". The three spans cover the last three characters,
     * which are exactly the appended " am" or " pm". Both relative sizes apply, so the suffix is
     * drawn at about 1.1 × 0.33 ≈ 0.36 of the text size and raised as superscript. In 24-hour mode
     * nothing is appended and no spans are set.
     */
    private void updateTextView() {
        TextView v = getClockView();
        boolean isTimeFormat = isDefaultTimeFormat();
        CharSequence timeChars = DateFormat.format(isTimeFormat ? ClockFieldDefaultType.getFormat() : ClockField24HourType.getFormat(), getCalendar());

        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(timeChars);

        if (isTimeFormat) {
            if (getCalendar().get(Calendar.AM_PM) == Calendar.AM) {
                spanBuilder.append(" am");
            } else if (getCalendar().get(Calendar.AM_PM) == Calendar.PM) {
                spanBuilder.append(" pm");
            }

            spanBuilder.setSpan(new RelativeSizeSpan(1.1f), spanBuilder.length() - 3, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(new SuperscriptSpan(), spanBuilder.length() - 3, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanBuilder.setSpan(new RelativeSizeSpan(0.33f), spanBuilder.length() - 3, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }


        v.setText(spanBuilder);
    }

    /**
     * Returns true, meaning 12-hour mode, when the widget_text_digit_clock_format item is empty.
     */
    private boolean isDefaultTimeFormat() {
        return TextUtils.isEmpty(getItemValue(R.id.widget_text_digit_clock_format));
    }
}
