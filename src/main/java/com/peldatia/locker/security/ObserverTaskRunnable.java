/*
 * Polls the top activity class every 500 ms. When it differs from the class given at construction,
 * it broadcasts one local SCREEN_LOCK intent asking for a hidden PIN lock with the task forced to
 * front, then stops.
 */
package com.peldatia.locker.security;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.peldatia.locker.util.LockUtils;

import roboguice.util.Ln;

public class ObserverTaskRunnable extends TaskRunnable {
    private static final int SLEEP = 500;

    private Context mContext;
    private String mObserverClassName;

    public ObserverTaskRunnable(Context context, String observerClassName) {
        mContext = context;
        mObserverClassName = observerClassName;
    }

    @Override
    public void run() {
        while (!mInterrupted) {
            try {
                String className = LockUtils.getTopClassName(mContext);
                // className is dereferenced here, so getTopClassName has to return a non-null
                // name.
                if (className.equals(mObserverClassName)) {
                    Thread.sleep(SLEEP);
                    continue;
                }

                Ln.d("observer task class : %s, %s", mObserverClassName, className);

                // Sent through LocalBroadcastManager, so only receivers registered in this process
                // get it.
                Intent intent = new Intent("com.peldatia.locker.SCREEN_LOCK");
                intent.putExtra("security_type", SecurityType.PIN.name());
                intent.putExtra("security_mode", SecurityMode.HIDDEN.name());
                intent.putExtra("force_task_to_front", true);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                // Setting mInterrupted ends the loop, so each run requests the lock once.
                mInterrupted = true;
            } catch (InterruptedException e) {
                Ln.d("observer task : %s", e);
            }
        }
    }
}
