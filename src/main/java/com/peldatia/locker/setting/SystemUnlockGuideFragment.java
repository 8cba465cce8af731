/*
 * Shows the unlock guide page with one button. Tapping it opens the system screen for setting a
 * new password or screen lock in a new task, then pops this fragment. When hosted by
 * SystemUnlockGuideActivity, that pop empties the back stack and closes the activity.
 */
package com.peldatia.locker.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;

public class SystemUnlockGuideFragment extends LockScreenSettingFragment {

    public static SystemUnlockGuideFragment newInstance() {
        return new SystemUnlockGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.system_unlock_guide, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button unlockButton = (Button) view.findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This action string is the value of DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
                // which opens the system's lock-type setup.
                Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                // FLAG_ACTIVITY_NEW_TASK starts the system screen in its own task, apart from this
                // app's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Runs right after the system screen is launched, so the guide is gone when the
                // user comes back.
                getFragmentManager().popBackStack();
            }
        });
    }
}
