/*
 * Renders the current date as text, either into separate year, month, day and weekday field views
 * from the inflated layout, or into one TextView built in the constructor when the layout has no
 * children. onFinishInflate fixes that mode once by child count. updateTime then formats each
 * field, or the single view, through parseDate, which picks the default-locale or theme-locale
 * formatter by whether the date-format item has a value. adaptToBackground recolors whichever mode
 * is active.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TextDateClock extends Clock<TextView> {
    private static final String TAG = "TextDateClock";
    private static final String THEME_DEFAULT_TYPE = "theme.default";
    private static final String SYSTEM_DEFAULT_TYPE = "system.default";
    /**
     * Set once in onFinishInflate from the child count. Every later call uses it to choose between
     * the four field views and simpleDateView.
     */
    private boolean hasLayout = false;

    private TextClockField year;
    private TextClockField month;
    private TextClockField day;
    private TextClockField week;
    private TextView simpleDateView;

    /**
     * The constant names are looked up with valueOf(Locale.getDefault().getLanguage()), so they
     * must match language codes exactly. Any other language throws IllegalArgumentException, which
     * makeLocalizedPattern catches.
     */
    public enum DayFieldLanguageType {
        zh("日"),
        ja("日"),
        ko("일");

        private String value;

        DayFieldLanguageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * These are fallback SimpleDateFormat patterns, used when a field view's own date format is
     * empty.
     */
    public enum DateFieldDefaultType {
        YEAR("yyyy"),
        MONTH("MMMM"),
        DAY("d"),
        WEEK("EEEE");

        private String value;

        DateFieldDefaultType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public TextDateClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is built from the same attributes but becomes a child only in onFinishInflate,
        // and only when the layout supplied no children.
        setClockView(new TextView(context, attrs));
    }

    /**
     * A dark background (hasBrightBackground false) gets brightColor, and a bright one gets
     * darkColor. Nothing changes unless backgroundAdaptive is set.
     */
    @Override
    public void adaptToBackground(boolean hasBrightBackground) {
        if (backgroundAdaptive) {
            if (!hasBrightBackground) {
                setTextColor(brightColor);
            } else {
                setTextColor(darkColor);
            }
        }
    }

    private void setTextColor(int color) {
        // In layout mode each field is optional, so a field missing from the XML is skipped.
        if (hasLayout) {
            if (year != null) {
                year.setTextColor(color);
            }

            if (month != null) {
                month.setTextColor(color);
            }

            if (day != null) {
                day.setTextColor(color);
            }

            if (week != null) {
                week.setTextColor(color);
            }

        } else {
            simpleDateView.setTextColor(color);
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are counted before the clock view is added, so the count reflects only
        // views from the XML. Fields whose ids are not found stay null.
        hasLayout = getChildCount() > 0;
        if (hasLayout) {
            year = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_year));
            month = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_month));
            day = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_day));
            week = (TextClockField) findViewById(ResourcesUtil.getResId(getContext(), R.id.text_date_week));
        } else {
            simpleDateView = getClockView();
            addView(simpleDateView);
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
     * Each field is formatted on its own, with its own pattern or the DateFieldDefaultType
     * fallback. For example, a day field with an empty format uses "d" and shows "7" on the 7th,
     * plus a language suffix in system mode via parseDate.
     */
    private void updateLayout() {
        String dateFormat;
        if (year != null) {
            dateFormat = TextUtils.isEmpty(year.getDateFormat()) ? DateFieldDefaultType.YEAR.getValue() : year.getDateFormat();
            year.setText(parseDate(dateFormat));
        }

        if (month != null) {
            dateFormat = TextUtils.isEmpty(month.getDateFormat()) ? DateFieldDefaultType.MONTH.getValue() : month.getDateFormat();
            month.setText(parseDate(dateFormat));
        }

        if (day != null) {
            dateFormat = TextUtils.isEmpty(day.getDateFormat()) ? DateFieldDefaultType.DAY.getValue() : day.getDateFormat();
            day.setText(parseDate(dateFormat));
        }

        if (week != null) {
            String value = TextUtils.isEmpty(week.getDateFormat()) ? DateFieldDefaultType.WEEK.getValue() : week.getDateFormat();
            week.setText(parseDate(value));
        }
    }

    private void updateTextView() {
        TextView v = getClockView();
        // With no explicit format, the pattern comes from the chosen formatter's own localized
        // pattern, with a weekday added by makeDefaultDatePattern.
        if (TextUtils.isEmpty(getDateFormat())) {
            v.setText(parseDate(makeDefaultDatePattern(isDefaultSystemDateFormat() ?
                    getDefaultLocaleDateFormat() : getThemeLocaleDateFormat())));
        } else {
            v.setText(parseDate(getDateFormat()));
        }
    }

    /**
     * Returns true when the widget_date_clock_format item holds any non-empty value. This selects
     * the default-locale formatter in both updateTextView and parseDate.
     */
    private boolean isDefaultSystemDateFormat() {
        CharSequence value = getItemValue(R.id.widget_date_clock_format);
        return !TextUtils.isEmpty(value);
    }

    /**
     * The chosen formatter's pattern is replaced on every call, so each field reapplies its own
     * pattern just before formatting. A rejected pattern throws IllegalArgumentException; it is
     * logged, and the empty builder is returned, so the view shows blank text.
     */
    private CharSequence parseDate(String dateFormat) {
        CharSequence timeChars = new StringBuilder();
        try {
            if (isDefaultSystemDateFormat()) {
                // Only field views in system mode get the language day suffix.
                if (hasLayout) {
                    dateFormat = makeLocalizedPattern(dateFormat);
                }
                getDefaultLocaleDateFormat().applyLocalizedPattern(dateFormat);
                timeChars = getDefaultLocaleDateFormat().format(getCalendar().getTime());
            } else {
                getThemeLocaleDateFormat().applyLocalizedPattern(dateFormat);
                timeChars = getThemeLocaleDateFormat().format(getCalendar().getTime());
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        return timeChars;
    }

    /**
     * Appends the language's day character after the day field. For example, "d" with language
     * "ja" becomes "d%s" and then "d日". "dd" is tested first so that it gets one suffix rather
     * than one per letter. For a language outside DayFieldLanguageType, valueOf throws, and the
     * pattern is returned unchanged.
     */
    private String makeLocalizedPattern(String dateFormat) {

        if (dateFormat.lastIndexOf("d") != -1) {
            StringBuilder dateFormatString = new StringBuilder();
            String language = Locale.getDefault().getLanguage();
            try {
                if (dateFormat.indexOf("dd") != -1) {
                    dateFormatString.append(dateFormat.replaceAll("dd", "dd%s"));
                } else if (dateFormat.indexOf("d") != -1) {
                    dateFormatString.append(dateFormat.replaceAll("d", "d%s"));
                }
                String dayField = DayFieldLanguageType.valueOf(language).getValue();
                dateFormat = String.format(dateFormatString.toString(), dayField);
            } catch (IllegalArgumentException e) {
            /*pass*/
            }
        }

        return dateFormat;
    }

    /**
     * The weekday is appended when the pattern starts with a year and prepended otherwise. For
     * example, "M/d/yy" becomes "EEEE, M/d/yy", and "yyyy/MM/dd" becomes "yyyy/MM/dd EEEE".
     * substring(0, 1) assumes the localized pattern is not empty.
     */
    private String makeDefaultDatePattern(SimpleDateFormat simpleDateFormat) {
        StringBuilder pattern = new StringBuilder();
        pattern.append(simpleDateFormat.toLocalizedPattern());

        if (pattern.indexOf("EEEE") == -1) {
            if (pattern.substring(0, 1).equalsIgnoreCase("y")) {
                pattern.append(" " + "EEEE");
            } else {
                pattern.insert(0, "EEEE, ");
            }
        }

        return pattern.toString();
    }

}
