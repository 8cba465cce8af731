/*
 * Gives access to a theme's SharedPreferences, obtained through ContextUtils from the theme
 * context. It reads the stored theme layout name and stores personalized widget item values under
 * each item's key.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.WidgetPersonalizedItem;

public class ThemeWidgetPreferences {

    private SharedPreferences sharedPreferences;

    public ThemeWidgetPreferences(Context themeContext) {
        this.sharedPreferences = ContextUtils.getThemeSharedPreferences(themeContext);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public String getThemeLayoutResourceName() {
        return sharedPreferences.getString("THEME_LAYOUT:RESID", null);
    }

    public void changeItem(WidgetPersonalizedItem item) {
        // Writes the item's change value under its item key. commit writes synchronously, and its
        // success flag is discarded.
        sharedPreferences.edit().putString(item.getItemKey(), item.getItemChangeValue()).commit();
    }

    public String getItemValue(String preferenceKey, String defaultValue) {
        return sharedPreferences.getString(preferenceKey, defaultValue);
    }

    public boolean containsKey(String preferenceKey) {
        return sharedPreferences.contains(preferenceKey);
    }
}
