package com.peldatia.locker.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Display options for Universal Image Loader, one set per kind of content.
 */
public class ContentDisplayOptionsBuilder {

    /** Wallpapers: the whole file at full size, kept out of the memory cache. */
    public static DisplayImageOptions buildWallpaperOptions() {
        // NONE decodes without subsampling. ARGB_8888 keeps alpha at 4 bytes per pixel.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /** Thumbnails: scaled to the view and kept in the memory cache. */
    public static DisplayImageOptions buildMemCacheOptions() {
        // EXACTLY scales down to the view size. RGB_565 uses 2 bytes per pixel and has no alpha.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
