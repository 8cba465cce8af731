/*
 * Deprecated uncaught-exception handler that passes each uncaught throwable, with its thread, to a
 * library UncaughtExceptionHandler it creates.
 */
package com.almemex.exceptionhandler;

import com.almemex.library.UncaughtExceptionHandler;

@Deprecated
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private UncaughtExceptionHandler mUncaughtExceptionHandler = new UncaughtExceptionHandler();
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		mUncaughtExceptionHandler.uncaughtException(thread, ex);
	}	
}
