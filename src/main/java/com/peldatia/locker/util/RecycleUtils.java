package com.peldatia.locker.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {

    /**
     * Detaches the drawables of a view tree, which also clears their callbacks to the views.
     * Bitmaps are not recycled: the image loader and wallpaper caches still share them.
     */
    @SuppressWarnings("deprecation")
    public static void recursiveRecycle(View root) {
        // The deprecated call is kept for every API level; the warning is suppressed on the
        // method.
        root.setBackgroundDrawable(null);
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children stay attached and only their drawables are cleared, so the count does not
            // change during the loop.
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
        }
    }
}
