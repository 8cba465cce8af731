/*
 * Schedules and cancels an hourly repeating broadcast of ACTION_SERVIE_NOTI through AlarmManager.
 * register and clear build the same intent with request code 0, so clear reaches the PendingIntent
 * that register created.
 */
package com.peldatia.locker.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

/**
 * 개별 노티 서비스를 매시간 알람 등록/해제 해준다.
 */
@ContextSingleton
public class NotiAlarmManager {
    public static final String ACTION_SERVIE_NOTI = NotiAlarmManager.class.getPackage() + ".ACTION_SERVICE_NOTI";

    @Inject
    private Context context;

    public void register() {
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this intent and request code, so
        // calling register again replaces the old alarm instead of adding one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_SERVIE_NOTI),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour; the first alarm comes one interval from now,
        // and RTC_WAKEUP wakes the device for each alarm.
        long intervalMillis = 60 * 60 * 1000;
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, intervalMillis,
                sender);
    }

    public void clear() {
        // FLAG_NO_CREATE only looks up an existing PendingIntent and never makes a new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_SERVIE_NOTI),
                PendingIntent.FLAG_NO_CREATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
