package com.almemex.library;

/**
 * Stand-in for the crash-report SDK's handler, which no registry serves. It reports nothing and
 * hands the crash on to the handler that was the default when it was created.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, ex);
        }
    }
}
