package com.peldatia.locker.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, read from the framework dimensions; 0 where a device has none.
 */
public class StatusBarUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        // These dimensions are looked up by name in the "android" package because they are not
        // public resources. An id of 0 means not found.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
