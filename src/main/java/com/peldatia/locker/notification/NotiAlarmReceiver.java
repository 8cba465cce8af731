package com.peldatia.locker.notification;

import android.content.Context;
import android.content.Intent;

import com.peldatia.locker.LockerApplication;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * On the hourly ACTION_SERVIE_NOTI alarm, asks each notification receiver to post its reminder if
 * it is due.
 */
public class NotiAlarmReceiver extends RoboBroadcastReceiver {

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        // Any other action is ignored.
        if (NotiAlarmManager.ACTION_SERVIE_NOTI.equals(intent.getAction())) {
            // Only the home key setting reminder is broadcast here. Its receiver decides whether
            // the reminder is due.
            context.sendBroadcast(new Intent(LockerApplication.ACTION_NOTIFICATION_HOME_KEY_SETTING));
        }
    }
}
