/*
 * Starts MainService when it receives ACTION_RESTART, the action set by the crash handler's alarm
 * in LockerApplication.
 */
package com.peldatia.locker;

import android.content.Context;
import android.content.Intent;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

public class RestartServiceReceiver extends RoboBroadcastReceiver {
    public static final String ACTION_RESTART = "ACTION.Restart.MainService";
    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        Ln.d("onReceive %s", intent.getAction());
        // Any other action is only logged; nothing is started.
        if(intent.getAction().equals(ACTION_RESTART)){
            Intent regServiceIntent = new Intent(context, MainService.class);
            context.startService(regServiceIntent);
        }
    }
}
