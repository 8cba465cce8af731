/*
 * Reports a lock timer as expired once the milliseconds since the last unlock reach the timer
 * length, so a zero timer expires at once.
 */
package com.peldatia.locker.util;

public class LockTimerUtils {
    public static boolean expired(long targetLockerTimer, long lastUnlockedDate) {
        long diff = System.currentTimeMillis() - lastUnlockedDate;
        return diff >= targetLockerTimer;
    }
}
