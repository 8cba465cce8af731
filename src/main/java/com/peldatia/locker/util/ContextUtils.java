/*
 * Resolves a Context for the locker package and opens named SharedPreferences files inside it, so
 * other packages can reach the locker's preferences. Callers that already hold a locker context
 * use it directly, and every method yields null when the locker package cannot be found.
 */
package com.peldatia.locker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class ContextUtils {
	private static final String LOCKER_PACKAGE = "com.peldatia.locker";
	private static final String DEFAULT_PREFERENCE_SUFFIX = "preferences";
	private static final String THEME_PREFERENCE_SUFFIX = "theme_preferences";
	
	private static final String TAG = "ContextUtils";
	
	public static Context getLockerContext(Context context) {
		Context theme = null;
		try {
			// CONTEXT_IGNORE_SECURITY lets the package context load even when the caller and the
			// locker do not share a user ID.
			theme = context.createPackageContext(LOCKER_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing locker package is logged and leaves the result null.
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		return theme;
	}
	
	public static SharedPreferences getLockerDefaultSharedPreferences(Context context) {
		return getLockerSharedPreferences(context, DEFAULT_PREFERENCE_SUFFIX);
	}
	
	public static SharedPreferences getLockerSharedPreferences(Context context, String id) {
		// If the context is a locker context, do not attempt further.
		Context lockerContext = LOCKER_PACKAGE.equals(context.getPackageName()) ? context : getLockerContext(context);
		// File name is the package plus "_" plus id, so the default one is
		// "com.peldatia.locker_preferences".
		return lockerContext != null ? lockerContext.getSharedPreferences(LOCKER_PACKAGE + "_" + id,
				Context.MODE_PRIVATE) : null;
	}
	
	public static SharedPreferences getThemeSharedPreferences(Context context) {
	    // Uses the caller's own package name, so each theme package gets its own file.
	    return getThemeSharedPreferences(context, context.getPackageName());
	}

	public static SharedPreferences getThemeSharedPreferences(Context context, String pkgName) {
        // If the context already belongs to the locker, use it directly.
	    Context lockerContext = LOCKER_PACKAGE.equals(context.getPackageName()) ? context : getLockerContext(context);
		// The file always lives in the locker's storage, named after pkgName with
		// "_theme_preferences" appended.
		return lockerContext != null ? lockerContext.getSharedPreferences(pkgName + "_" + THEME_PREFERENCE_SUFFIX,
				Context.MODE_PRIVATE) : null;
	}
}
