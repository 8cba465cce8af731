/*
 * Decides whether a foreground package name is exempt from locking. The exemptions come from a
 * resource array whose entries are themselves string-array resources holding package prefixes.
 * There is one instance per context; the typed array is loaded when injection calls init, or
 * lazily on the first check.
 */
package com.peldatia.locker.security;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.peldatia.locker.R;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class SecurityWhiteListManager {

    @Inject
    private Context context;

    private TypedArray securityIgnorePackageNames;

    @Inject
    protected void init() {
        securityIgnorePackageNames = context.getResources().obtainTypedArray(R.array.security_ignore_package_names);
    }

    public boolean ignore(String topName) {
        if (securityIgnorePackageNames == null) {
            init();
        }
        for (int i = 0; i < securityIgnorePackageNames.length(); i++) {
            TypedValue typedValue = securityIgnorePackageNames.peekValue(i);
            if (typedValue != null) {
                String[] ignorePackageNames = context.getResources().getStringArray(typedValue.resourceId);
                for (String ignorePackage : ignorePackageNames) {
                    // Only the candidate is lowercased, so a prefix in the resources must itself
                    // be lowercase to ever match.
                    if (topName.toLowerCase().startsWith(ignorePackage)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean ignoreIncludeAlarm(String topName) {
        // Any name containing "alarm" in any letter case, such as "org.sample.AlarmClock", is
        // exempt without consulting the resource list.
        boolean hasAlarm = topName.toLowerCase().indexOf("alarm") > -1;
        if (hasAlarm) {
            return true;
        }
        return ignore(topName);
    }
}
