package com.peldatia.locker.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.peldatia.locker.theme.config.WallpaperSettingFragment;

/**
 * The wallpaper setting opened for an image shared from another app: the shared image goes
 * straight to the crop screen, and the crop result is added as a wallpaper photo as after a
 * gallery pick.
 */
public class ExternalWallpaperSettingFragment extends WallpaperSettingFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super runs first, so the setting screen is built before the crop screen opens over it.
		super.onViewCreated(view, savedInstanceState);
		Uri uri = getActivity().getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		// Without EXTRA_STREAM, the fragment behaves like the plain wallpaper setting.
		if (uri != null) {
			startImageCropActivity(uri);
		}
	}
}
