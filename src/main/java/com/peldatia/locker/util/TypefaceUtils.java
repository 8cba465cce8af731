/*
 * Loads fonts from asset files and caches them in one static table keyed by path, shared by all
 * callers and contexts.
 */
package com.peldatia.locker.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * A class for loading application wide assets (fonts)
 *
 */
public class TypefaceUtils {

    private static final String TAG = "TypefaceUtils";

    // used to cache typefaces
    private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    /**
     * The whole check, load and store runs under the table's lock, so each path is created once. A
     * failed load is not cached: it logs, returns null, and the next call tries again.
     */
    public static Typeface getTypeface(Context context, String filePath) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(filePath)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), filePath);
                    typefaces.put(filePath, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + filePath
                            + "' because " + e.getMessage());
                    return null;
                }
            }

            Typeface typeface = typefaces.get(filePath);
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            return typeface;
        }
    }

    /**
     * Tries the locker context's assets first, then the theme context's, and ends with
     * Typeface.DEFAULT. Because the cache key is the path alone, a path already loaded through
     * either context is returned for both.
     */
    public static Typeface getTypeface(Context lockerContext, Context theme, String filePath) {
        Typeface typeface = getTypeface(lockerContext, filePath);
        if (typeface == null || typeface == Typeface.DEFAULT) {
            // 락커 TypeFace 로딩 실패시 테마적용
            typeface = getTypeface(theme, filePath);
        }

        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    public static enum RobotoTypeFaces {
        ROBOTO_LIGHT("Roboto-Light.ttf"),
        ROBOTO_REGULAR("Roboto-Regular.ttf"),
        ROBOTO_THIN("Roboto-Thin.ttf");

        public String path;

        RobotoTypeFaces(String path) {
            this.path = path;
        }
    }

    /**
     * Always returns the regular Roboto face from the given context's assets.
     */
    public static Typeface getRobotoTypeFace(final Context context) {
        return getTypeface(context, RobotoTypeFaces.ROBOTO_REGULAR.path);
    }
}
