/*
 * Turns phone call state changes into local lock and unlock broadcasts. It acts only when
 * MainService reports the user as not authorized, the app's task is among the recent running
 * tasks, and the stored security type is a secure one. IDLE sends ACTION_SCREEN_LOCK and RINGING
 * sends ACTION_SCREEN_UNLOCK. Any other state, such as OFFHOOK, sends nothing. Both broadcasts
 * carry the security type and mode names as extras.
 */
package com.peldatia.locker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.SecurityUtils;

import roboguice.receiver.RoboBroadcastReceiver;

public class PhoneStateReceiver extends RoboBroadcastReceiver {

    @Override
    protected void handleReceive(final Context context, final Intent intent) {

        // One of TelephonyManager's EXTRA_STATE_IDLE, EXTRA_STATE_RINGING or EXTRA_STATE_OFFHOOK
        // strings.
        final String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        final boolean isAuthorized = MainService.isAuthorized();
        final boolean isRunning = isRunningTask(context);

        // 현재 앱의 task가 실행 중이고, 인증되지 않은 상태일 때
        if (!isAuthorized && isRunning) {
            SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
            SecurityType securityType = SecurityUtils.getSecurityType(sharedPreferences);
            if (SecurityType.isSecureType(securityType)) {
                SecurityMode securityMode = SecurityUtils.getSecurityMode(sharedPreferences);

                // Has no target component; LocalBroadcastManager delivers it only to receivers
                // registered in this process for the action set below.
                Intent lockIntent = new Intent();
                lockIntent.putExtra(LockerApplication.KEY_SECURITY_TYPE, securityType.name());
                lockIntent.putExtra(LockerApplication.KEY_SECURITY_MODE, securityMode.name());

                // The lock is lifted while a call rings and restored once the phone returns to
                // idle.
                if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    lockIntent.setAction(LockerApplication.ACTION_SCREEN_LOCK);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(lockIntent);
                } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    lockIntent.setAction(LockerApplication.ACTION_SCREEN_UNLOCK);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(lockIntent);
                }
            }

        }
    }

    /**
     * Looks at up to 10 running tasks and returns true if any top activity's package starts with
     * this app's package name. Because it is a prefix match, a package such as
     * com.peldatia.locker.x also counts.
     */
    public static boolean isRunningTask(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(10)) {
            if (task.topActivity != null && task.topActivity.getPackageName().startsWith(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
