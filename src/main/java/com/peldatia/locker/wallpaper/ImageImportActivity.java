/*
 * Hosts the external wallpaper-setting screen: onCreate uses the layout named in @ContentView and,
 * on a first launch only, adds a new ExternalWallpaperSettingFragment to its fragment container
 * through the injected FragmentManager.
 */
package com.peldatia.locker.wallpaper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.peldatia.locker.R;
import com.google.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;

@ContentView(R.layout.external_image_import)
public class ImageImportActivity extends RoboFragmentActivity {

	@Inject private FragmentManager mFragmentManager;
	@Inject private WallpaperManager mWallpaperManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This runs before the transaction, so the injected fields and the annotated layout are in
		// place when mFragmentManager adds to R.id.fragment_container.
		super.onCreate(savedInstanceState);

		// 배경화면 설정화면으로 전환
		Fragment wallpaperSettingFragment = Fragment.instantiate(this, ExternalWallpaperSettingFragment.class.getName());
		// A recreation that passes a saved state gets the fragment back from the fragment manager.
		if (savedInstanceState == null) {
			mFragmentManager.beginTransaction()
			                .add(R.id.fragment_container, wallpaperSettingFragment)
			                .commit();
		}
	}
}
