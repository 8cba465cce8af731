package com.peldatia.locker.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.peldatia.locker.R;
import com.google.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;

/**
 * Opened from the home key notification. Hosts HomeSettingGuideFragment as the only back-stack
 * entry and closes once that entry is popped.
 */
@ContentView(R.layout.setting_container_empty)
public class HomeSettingGuideActivity extends RoboFragmentActivity {

    @Inject
    FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity ends as soon as the back stack is empty. This happens when the fragment
        // pops itself after the chooser returns.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });

        // Tells HomeActivity, through the chooser intent, that the choice comes from the
        // notification.
        Bundle args = new Bundle();
        args.putBoolean("isHomeKeySettingNoti", true);
        Fragment fragment = Fragment.instantiate(this, HomeSettingGuideFragment.class.getName(), args);
        // The fragment is added to the back stack so that its pop leaves the stack empty and
        // triggers finish.
        fragmentManager.beginTransaction()
                .replace(R.id.setting_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity at once, so the empty container is never shown.
        finish();
    }
}
