/*
 * Reads lock security settings from shared preferences and applies defaults when a key is missing.
 */
package com.peldatia.locker.util;

import android.content.SharedPreferences;

import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;

public class SecurityUtils {

    public static SecurityType getSecurityType(SharedPreferences prefs) {
        // valueOf throws IllegalArgumentException if the stored name matches no SecurityType.
        SecurityType type = SecurityType.valueOf(prefs.getString("setting_security_type", SecurityType.NONE.name()));

        // The secret is stored under the type's own name, so a type with no saved value counts as
        // NONE.
        String password = prefs.getString(type.name(), null);
        if (password == null || password.isEmpty()) {
            type = SecurityType.NONE;
        }

        return type;
    }

    public static SecurityMode getSecurityMode(SharedPreferences prefs) {
        return SecurityMode.valueOf(prefs.getString("setting_security_mode", SecurityMode.NORMAL.name()));
    }

    public static boolean isDisabledStatusBar(final SharedPreferences prefs) {
        return prefs.getBoolean("setting_security_disable_statusbar", true);
    }

}
