/*
 * Posts a notification that opens the home-key setting guide. When the NOTIFICATION_HOME_KEY
 * broadcast arrives, it reads the stored security type. It notifies only if that type is secure
 * and LockUtils.isLockerDefault returns false for this package and the given launcher package
 * name.
 */
package com.peldatia.locker.home;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.peldatia.locker.R;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class HomeKeySettingNotifyReceiver extends RoboBroadcastReceiver {
    @Inject private NotificationManager notificationManager;

    @Override protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
        SecurityType securityType = SecurityUtils.getSecurityType(sharedPreferences);

        if (intent.getAction().equals("com.peldatia.locker.NOTIFICATION_HOME_KEY")) {
            if (SecurityType.isSecureType(securityType) &&
                !LockUtils.isLockerDefault(context, context.getPackageName(),
                    "com.peldatia.launcher")) {
                notify(context);
            }
        }
    }

    private void notify(Context context) {
        Intent intent = new Intent(context, HomeSettingGuideActivity.class);
        // FLAG_ONE_SHOT lets this pending intent be sent only once; together with auto-cancel, a
        // single tap opens the guide and clears the notification.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Resources resources = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentIntent(
            pendingIntent)
            .setSmallIcon(R.drawable.ic_noti_dodol_locker)
            .setContentTitle(resources.getString(R.string.notification_msg_home_key_title))
            .setContentText(resources.getString(R.string.notification_msg_home_key_text))
            .setTicker(resources.getString(R.string.notification_msg_home_key_title))
            .setAutoCancel(true);
        // The id is a fixed resource id, so a repeated broadcast replaces the shown notification
        // instead of adding another.
        notificationManager.notify(R.id.notification_home_key, builder.build());
    }
}
