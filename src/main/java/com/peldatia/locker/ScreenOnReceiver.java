/*
 * On every screen-on broadcast, asks the weather status manager to refresh and the menu button to
 * animate. Then, if MainService reports no authorization, a secure lock type is set and the locker
 * is not already on top, it sends a local SCREEN_LOCK broadcast carrying the security type and
 * mode names.
 */
package com.peldatia.locker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.peldatia.locker.widget.weather.WeatherStatus;

import roboguice.receiver.RoboBroadcastReceiver;

public class ScreenOnReceiver extends RoboBroadcastReceiver {

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        // Both notifications go out before the authorization check, so they fire even when no lock
        // is requested.
        notifyToWeatherUpdate(context);
        notifyToMenuButton(context);
        boolean isAuthorized = MainService.isAuthorized();
        if (!isAuthorized) {
            SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
            SecurityType securityType = SecurityUtils.getSecurityType(sharedPreferences);
            if (SecurityType.isSecureType(securityType) && !LockUtils.hasTopPosition(context)) {
                SecurityMode securityMode = SecurityUtils.getSecurityMode(sharedPreferences);
                // Type and mode travel as enum names, so a receiver can rebuild them with valueOf.
                Intent lockIntent = new Intent("com.peldatia.locker.SCREEN_LOCK");
                lockIntent.putExtra("security_type", securityType.name());
                lockIntent.putExtra("security_mode", securityMode.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(lockIntent);
            }
        }
    }

    private void notifyToWeatherUpdate(Context context) {
        Intent intent = new Intent(WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER);
        // This is a global broadcast, unlike the local ones in this class, so receivers outside
        // this process can get it too.
        context.sendBroadcast(intent);
    }

    private void notifyToMenuButton(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.peldatia.locker.ANIMATION_MENU_BUTTON"));
    }
}
