/*
 * Hosts SystemUnlockGuideFragment as a one-page activity. The single fragment is added on the back
 * stack, and a listener finishes the activity when that stack empties, which happens when the
 * fragment pops itself after its button is tapped.
 */
package com.peldatia.locker.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.peldatia.locker.R;
import com.google.inject.Inject;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;

@ContentView(R.layout.setting_container_empty)
public class SystemUnlockGuideActivity extends RoboFragmentActivity {

    @Inject
    FragmentManager fragmentManager;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Once the only back-stack entry is popped, the count drops to 0 and the activity closes
        // instead of showing an empty container.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });

        // A recreated activity gets its fragment and back-stack entry back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment fragment = Fragment.instantiate(this, SystemUnlockGuideFragment.class.getName());
            ft.replace(R.id.setting_fragment_container, fragment);
            // Putting this transaction on the back stack gives the count of 1 that the listener
            // watches fall to 0.
            ft.addToBackStack(null);
            ft.commit();
        }
	}

    @Override
    public void onBackPressed() {
        finish();
    }
}
