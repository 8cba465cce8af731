/*
 * Thread that logs its start, then sleeps in one-second steps until it is interrupted, and logs
 * its stop.
 */
package com.peldatia.locker.security;

import com.peldatia.locker.LockerApplication;

import roboguice.util.Ln;

public class WatchDogRunner extends Thread {

    private final LockerApplication context;

    public WatchDogRunner(final LockerApplication context) {
        this.context = context;
    }

    @Override
    public void run() {
        Ln.d("start runner.");
        try {
            // An interrupt that arrives during sleep raises InterruptedException, which ends the
            // loop through the catch. One that arrives between sleeps is seen by interrupted(),
            // which also clears the flag.
            while (!interrupted()) {
                sleep(1000);
            }
        } catch (InterruptedException e) {
            Ln.d("stop runner.", e);
        }

    }
}
