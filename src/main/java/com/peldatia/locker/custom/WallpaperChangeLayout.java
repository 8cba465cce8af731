package com.peldatia.locker.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Tutorial background that crossfades the default theme's wallpapers, bg_wallpaper_1 onward, the
 * way ThemeChangeLayout crossfades its children.
 */
public class WallpaperChangeLayout extends ThemeChangeLayout {

    public WallpaperChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        // The images are added before the parent's init sets their visibility.
        int resId;
        // getIdentifier returns 0 for a missing name, which ends the loop. With _1 to _3 present
        // and _4 missing, three images are added even if _5 exists.
        for (int i = 1; (resId = getResources().getIdentifier("bg_wallpaper_" + i, "drawable", getContext().getPackageName())) != 0; i++) {
            ImageView wallpaper = new ImageView(getContext());
            wallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaper.setImageResource(resId);
            addView(wallpaper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        super.onFinishInflate();
    }
}
