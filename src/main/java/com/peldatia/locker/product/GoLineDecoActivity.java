package com.peldatia.locker.product;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.peldatia.locker.theme.config.WallpaperSettingFragment;

/**
 * Offered among the image pickers while the decoration app is not installed (WallpaperSettingFragment
 * enables it); opens that app's store page and closes.
 */
public class GoLineDecoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store page is opened through the market scheme for the decoration app's package.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + WallpaperSettingFragment.LINE_DECO_PACKAGE_NAME)));
        // Finishes at once, so this activity never shows a screen of its own.
        finish();
    }
}
