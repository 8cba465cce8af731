/*
 * Lock display modes. isSecureMode is true only for a valid name other than NORMAL, and false for
 * null or unknown names.
 */
package com.peldatia.locker.security;

public enum SecurityMode {
    NORMAL, FLOAT, HIDDEN;

    public static boolean isSecureMode(String securityMode) {
        if (securityMode != null) {
            try {
                SecurityMode mode = valueOf(securityMode);
                if (mode != NORMAL) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
