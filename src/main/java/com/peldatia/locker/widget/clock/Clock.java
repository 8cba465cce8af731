/*
 * Provides the shared base for clock widgets built from XML: setup reads optional locale and
 * format attributes and builds two full-style date formatters, one for the device locale and one
 * for the chosen locale. Attaching to a window registers a receiver for tick, time, date and
 * zone-change broadcasts, then rebuilds the calendar and calls updateTime. Each broadcast calls
 * updateTime again; subclasses override it to redraw after the base sets the calendar to now.
 * Detaching unregisters the receiver and drops the clock view, and the attached flag keeps
 * registering and unregistering paired.
 */
package com.peldatia.locker.widget.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatia.locker.widget.WidgetLinearLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import roboguice.util.Ln;

/**
 * T is the type of the view a subclass hands over through setClockView; only TextView instances
 * receive a typeface.
 */
@SuppressWarnings("ALL")
public abstract class Clock<T extends View> extends WidgetLinearLayout {
    // Debugging
    private static final String TAG = "Clock";

    /**
     * Replaced by createTime on attach and on zone changes, so subclasses should read it through
     * getCalendar rather than caching it.
     */
    private Calendar calendar;
    private T view;
    private boolean attached;
    /**
     * Zone ID handed to createTime; while it is null the calendar follows the device's default
     * zone, and zone-change broadcasts rebuild it.
     */
    private String timeZone;
    private Typeface typeface;
    private Locale locale;
    /**
     * Stays null unless the format attribute is present.
     */
    private String dateFormat;
    private SimpleDateFormat themeLocaleDateFormat;
    private SimpleDateFormat defaultLocaleDateFormat;

    @SuppressWarnings("unused")
    public Clock(Context context) {
        super(context);
    }

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * setLocale must run before the theme formatter is built, because that formatter uses the
     * locale it picks; createTime later relies on both formatters existing.
     */
    private void init(Context context, AttributeSet attrs) {
        calendar = Calendar.getInstance();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setLocale(attrs);
        setDateFormat(attrs);
        defaultLocaleDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.FULL, Locale.getDefault());
        themeLocaleDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.FULL, locale);
    }

    protected void setClockView(T view) {
        this.view = view;
    }

    protected T getClockView() {
        return view;
    }

    /**
     * Ignored when the typeface is null, when no clock view has been set, or when the view is not
     * a TextView.
     */
    public void setTypeface(Typeface typeface) {
        if (typeface != null && view != null) {
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(typeface);
            }
        }
    }

    /**
     * Splits the attribute on underscores: "fr" becomes Locale("fr") and "en_US" becomes
     * Locale("en", "US"). The parsed locale is kept only if it equals one of the available
     * locales; otherwise the default stays. Three or more parts leave parsedLocale null, which
     * matches nothing, and any exception also leaves the default.
     */
    private void setLocale(AttributeSet attrs) {
        locale = Locale.getDefault();

        String localeString = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "locale");
        if (localeString != null) {
            try {
                String[] localeStringArr = TextUtils.split(localeString, "_");

                Locale parsedLocale = null;
                if (localeStringArr.length == 1) {
                    parsedLocale = new Locale(localeString);
                } else if (localeStringArr.length == 2) {
                    parsedLocale = new Locale(localeStringArr[0], localeStringArr[1]);
                }

                for (Locale local : Locale.getAvailableLocales()) {
                    if (local.equals(parsedLocale)) {
                        locale = local;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void setDateFormat(AttributeSet attrs) {
        String dateFormatAttr = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "format");
        if (dateFormatAttr != null) {
            dateFormat = dateFormatAttr;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Guards against registering the receiver a second time if attach runs again without a
        // detach.
        if (!attached) {
            attached = true;
            // Passing the view's handler makes broadcasts arrive on that handler's thread.
            getContext().registerReceiver(timeReceiver, getIntentFilter(), null, getHandler());
            // The calendar is rebuilt before updateTime so that the first update already uses the
            // right zone.
            createTime(timeZone);
            updateTime();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            // If the receiver was never registered, unregisterReceiver throws
            // IllegalArgumentException; it is logged here instead of crashing the detach.
            try {
                getContext().unregisterReceiver(timeReceiver);
            } catch (IllegalArgumentException e) {
                Ln.w("Receiver not registered");
            }
            view = null;
            typeface = null;
            attached = false;
        }
    }

    protected Calendar getCalendar() {
        return calendar;
    }

    /**
     * A null zone gives a calendar in the device default zone; otherwise the named zone is used.
     */
    private void createTime(String timeZone) {
        if (timeZone != null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        } else {
            calendar = Calendar.getInstance();
        }
        // The date formats follow the calendar's zone.
        defaultLocaleDateFormat.setTimeZone(calendar.getTimeZone());
        themeLocaleDateFormat.setTimeZone(calendar.getTimeZone());
    }

    /**
     * Subclasses override this and call super first, so the calendar holds the current time before
     * they format it.
     */
    protected void updateTime() {
        getCalendar().setTimeInMillis(System.currentTimeMillis());
    }

    private IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        return filter;
    }

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A zone change rebuilds the calendar only when no fixed zone is configured; the
            // "time-zone" extra carries the new zone ID. Every broadcast then refreshes the time.
            if (Clock.this.timeZone == null && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                createTime(tz);
            }
            updateTime();
        }
    };

    protected SimpleDateFormat getThemeLocaleDateFormat() {
        return themeLocaleDateFormat;
    }

    protected SimpleDateFormat getDefaultLocaleDateFormat() {
        return defaultLocaleDateFormat;
    }

    protected String getDateFormat() {
        return dateFormat;
    }

    protected Typeface getTypeface() {
        return typeface;
    }
}
