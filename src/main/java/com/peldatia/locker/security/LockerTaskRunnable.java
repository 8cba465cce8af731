/*
 * Checks which package is on top up to MAX_RETRY times, 100 ms apart, and while it is not this app
 * it brings the locker back to the front. mInterrupted, from TaskRunnable, ends the loop early.
 */
package com.peldatia.locker.security;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldatia.locker.util.LockUtils;

import roboguice.util.Ln;

public class LockerTaskRunnable extends TaskRunnable {
    private static final int MAX_RETRY = 10;
    private static final int SLEEP_TIME = 100;

    private Context mContext;

    public LockerTaskRunnable(Context context) {
        mContext = context;
    }

    /**
     * startsWith rather than equals, so a package whose name begins with this app's package name
     * also counts as on top; null counts as not on top.
     */
    private boolean isLockerTopPosition(String topPackageName) {
        return topPackageName != null && topPackageName.startsWith(mContext.getPackageName());
    }

    @Override
    public void run() {
        // At most 10 passes with a 100 ms sleep each, about one second plus the time each check
        // takes.
        for (int i = 0; i < MAX_RETRY && !mInterrupted; ++i) {
            try {
                String topPackageName = LockUtils.getTopPackageName(mContext);

                if (isLockerTopPosition(topPackageName)) {
                    Ln.d("is locker top position : %s", topPackageName);
                } else {
                    Ln.d("locker task : %s", topPackageName);

                    // From HONEYCOMB on, the existing task is moved forward; older releases start
                    // the lock screen activity again with a new intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        LockUtils.moveTaskToFront(mContext);
                    } else {
                        Intent intent = LockUtils.newLockerScreenIntent(mContext);
                        mContext.startActivity(intent);
                    }

                }
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                Ln.d("locker task : %s", e);
            }
        }
    }
}
