/*
 * Receives the entered PIN or pattern string, or a cancel.
 */
package com.peldatia.locker.security;

public interface OnSecureInputListener {
    public void onInputCompleted(String pin);
    public void onInputCanceled();
}
