/*
 * When the screen turns off and the phone is not in a call, launches LockScreenActivity in a new
 * task with extras that describe the lock. For secure lock types it adds the configured grace
 * period and the time of locking. If the class name of the current top activity starts with one of
 * the configured flip-cover package names, it also passes that package along.
 */
package com.peldatia.locker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class ScreenOffReceiver extends RoboBroadcastReceiver {

  @Inject private Context context;
  @Inject private TelephonyManager tm;
  private SharedPreferences sharedPreferences;

  /**
   * Runs after field injection, so the injected context is available for reading the locker
   * preferences.
   */
  @Inject
  public void injected() {
    sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
  }

  @Override
  protected void handleReceive(Context context, Intent intent) {
    super.handleReceive(context, intent);
    // A ringing or off-hook call skips the lock screen launch entirely.
    if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
      Intent i = new Intent(context, LockScreenActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_NEW_TASK);
      SecurityType securityType = SecurityUtils.getSecurityType(sharedPreferences);
      if (SecurityType.isSecureType(securityType)) {
        long lockedDurationTime = getLockedDurationTime();
        // A zero duration, such as when the preference is unset, leaves out both the duration and
        // the last-lock-time extras.
        if (lockedDurationTime > 0) {
          i.putExtra("locked_duration_time", lockedDurationTime);
          i.putExtra("last_lock_time", System.currentTimeMillis());
        }
      }
      i.putExtra("launchedByService", true);
      ComponentName topActivity = LockUtils.getTopActivity(context);
      if (topActivity != null) {
        String[] ignorePkgs = context.getResources().getStringArray(R.array.flip_cover_ignore_package_names);
        // The first matching prefix wins, and later entries are not checked.
        for (String pkg : ignorePkgs) {
          if (topActivity.getClassName().startsWith(pkg)) {
            i.putExtra("flipCoverIgnorePackage", pkg);
            break;
          }
        }
      }
      context.startActivity(i);
    }
  }

  /**
   * The preference holds seconds as a string, so "30" gives 30 * 1000 = 30000 ms and a missing
   * value gives 0. Integer.parseInt throws NumberFormatException for a non-numeric value.
   */
  public long getLockedDurationTime() {
    String value = sharedPreferences.getString("setting_security_locked_duration_time", null);
    return value != null ? Integer.parseInt(value) * 1000L : 0;
  }

}
