/*
 * Reacts to package removal broadcasts, ignoring removals that are part of an update. It clears
 * the removed package's theme preferences. If the "current.theme" preference named that package,
 * it points it back at this app's own package. Removal of this app's own package is not acted on,
 * and nothing happens when no current theme is stored.
 */
package com.peldatia.locker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.util.ContextUtils;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/***
 * {@link android.content.pm.PackageManager}로 부터 받는 Broadcast 처리.
 * 삭제된 패키지가 현재 테마이면 기본 테마로 되돌린다.
 */
public class PackageManagerReceiver extends RoboBroadcastReceiver {
    @Inject private ThemeManager themeManager;
    @Inject private ShortcutManager shortcutManager;

    @Override
    protected void handleReceive(final Context context, final Intent intent) {
        super.handleReceive(context, intent);

        // Throws if the broadcast has no action, because equals is called on the action itself.
        // An update (EXTRA_REPLACING) removes the package only to add it again: nothing changes.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);

            Uri packageUri = intent.getData();
            // The data URI has the form "package:<name>"; its scheme-specific part is the package
            // name, for example com.example.theme.
            String removePackage = (packageUri != null) ? packageUri.getSchemeSpecificPart() : null;
            String currentTheme = sharedPreferences.getString("current.theme", null);
            // With no stored current theme, the removed package's theme preferences are not
            // cleared either.
            if (removePackage == null || currentTheme == null) {
                return;
            }

            // Compares against this app's own package name, taken from LockerApplication's Java
            // package.
            if (!removePackage.equals(LockerApplication.class.getPackage().getName())) {
                clearThemePreference(context, removePackage);

                if (currentTheme.equals(removePackage)) {
                    sharedPreferences.edit().putString("current.theme", LockerApplication.class.getPackage().getName()).commit();
                    Ln.d("remove package : %s", removePackage);
                }
            }
        }
    }

    /**
     * Wipes every key in the removed package's theme preferences, and skips the wipe if
     * ContextUtils returns none.
     */
    private void clearThemePreference(final Context context, String removePackage) {
        SharedPreferences preferences = ContextUtils.getThemeSharedPreferences(context, removePackage);
        if (preferences != null) {
            preferences.edit().clear().commit();
        }
    }
}
