/*
 * Copies a rectangle of a view's drawing cache into a new bitmap; the one-argument form captures
 * the whole view, and any exception yields null.
 */
package com.peldatia.locker.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class CaptureUtils {
    public static Bitmap capture(View view) {
        return capture(view, new Rect(0, 0, view.getWidth(), view.getHeight()));
    }

    public static Bitmap capture(View view, Rect captureRect) {
        Bitmap result = null;
        try {
            view.buildDrawingCache(); 
            // captureRect is in the view's own coordinates and must fit inside the cache, or
            // createBitmap throws and null is returned.
            result = Bitmap.createBitmap(view.getDrawingCache(), captureRect.left, captureRect.top, captureRect.width(), captureRect.height() );         
            view.destroyDrawingCache();
        } catch ( Exception ex ) {
        }    
        
        return result;
    }
}
