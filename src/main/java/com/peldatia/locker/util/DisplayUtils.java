package com.peldatia.locker.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

/**
 * Converts density-independent sizes and layout attribute texts to pixels.
 */
public class DisplayUtils {

    private static final String DIMEN_DEF = "@dimen/";

    /**
     * The result is rounded to whole pixels; for example, 10 dp at density 1.5 is 15 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Resolves the raw text of a size attribute: "@dimen/name", "12dp", "12sp", "12px" or a bare
     * number of pixels. A null or empty text gives 0.
     */
    public static int resolveDimenAttribute(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Trimming first lets " 12dp " match a suffix.
        value = value.trim();
        if (value.startsWith(DIMEN_DEF)) {
            int id = context.getResources().getIdentifier(value.substring(DIMEN_DEF.length()), "dimen", context.getPackageName());
            // An unknown dimen name gives 0.
            return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
        }
        int unit = TypedValue.COMPLEX_UNIT_PX;
        // Suffixes are matched by case. Other text, such as "12dip" or "12DP", reaches parseFloat
        // with letters in it and throws NumberFormatException.
        if (value.endsWith("dp") || value.endsWith("sp") || value.endsWith("px")) {
            String suffix = value.substring(value.length() - 2);
            unit = suffix.equals("dp") ? TypedValue.COMPLEX_UNIT_DIP
                    : suffix.equals("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
            value = value.substring(0, value.length() - 2);
        }
        return Math.round(TypedValue.applyDimension(unit, Float.parseFloat(value),
                context.getResources().getDisplayMetrics()));
    }
}
