/*
 * Lock methods. isSecureType is true only for the names PIN and PATTERN, and false for null, NONE
 * or any unknown string.
 */
package com.peldatia.locker.security;

public enum SecurityType {
    NONE, PIN, PATTERN;

    public static boolean isSecureType(String securityType) {
        if (securityType != null) {
            try {
                SecurityType type = valueOf(securityType);
                if (type != NONE) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public static boolean isSecureType(SecurityType securityType) {
        // Goes through the name, so a null argument throws NullPointerException here instead of
        // returning false.
        return isSecureType(securityType.name());
    }
}
