/*
 * When the view is created it looks up the current default home; if there is none, or it belongs
 * to another package, it records that launcher, enables the dummy home activity only around one
 * resolveActivity call, and then enables HomeActivity. The button sends a home-category intent
 * that carries the recorded launcher's package, or an empty string, and the notification flag from
 * the arguments. It first removes the stored preferred launcher, then starts the chooser for a
 * result. When that result arrives, HomeActivity is disabled again unless the locker is now the
 * default home, and the back stack is popped.
 */
package com.peldatia.locker.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;

/**
 * Guide screen whose button makes the locker's home activity selectable and opens the system home
 * chooser, the same way the tutorial's start button does. The screen pops itself once the chooser
 * returns.
 */
public class HomeSettingGuideFragment extends LockScreenSettingFragment {
    /**
     * Ties the chooser's result to onActivityResult; results with any other request code are
     * ignored there.
     */
    private static final int REQ_CODE_CHOOSE_LAUNCH = 112;

    /**
     * Set in prepareForLauncherChooser and read by openLauncherChooser. It is null when no default
     * home was found, and it is not reassigned when the locker is already the default home.
     */
    private ComponentName defaultHomeActivity;

    public static HomeSettingGuideFragment newInstance() {
        return new HomeSettingGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root of the inflated layout is not attached to the container
        // here; the fragment manager adds it.
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.home_setting_guide, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSettingMenuTitle(view, R.string.home_setting_guide_title);
        // Runs each time the view is created and before the button can be clicked, so
        // defaultHomeActivity is set by the time openLauncherChooser reads it.
        prepareForLauncherChooser();

        view.findViewById(R.id.home_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLauncherChooser();
            }
        });
    }

    /**
     * Clears the current default home with the dummy home activity and enables HomeActivity, so
     * the chooser offers the locker.
     */
    private void prepareForLauncherChooser() {
        ComponentName currentDefaultHome = LockUtils.findDefaultHomeActivity(getActivity());
        // For example, if the default home is another launcher's package, the block runs; if it is
        // the locker's own package, nothing is enabled or recorded.
        if (currentDefaultHome == null || !TextUtils.equals(getActivity().getPackageName(), currentDefaultHome.getPackageName())) {
            PackageManager pm = getActivity().getPackageManager();
            defaultHomeActivity = currentDefaultHome;
            if (defaultHomeActivity != null) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.putExtra("homeDummy", true);
                // Enable, resolve, disable: the dummy is enabled only for this one resolveActivity
                // call, and only when a previous default exists.
                LockUtils.enableComponent(getActivity(), pm, ClearHomeDummyActivity.class, true);
                pm.resolveActivity(homeIntent, 0);
                LockUtils.enableComponent(getActivity(), pm, ClearHomeDummyActivity.class, false);
            }
            // Reached both when there was no default home and when another launcher was the
            // default.
            LockUtils.enableComponent(getActivity(), pm, HomeActivity.class, true);
        }
    }

    private void openLauncherChooser() {
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // The previous launcher is handed to HomeActivity, which stores it as the preferred one;
        // an empty value marks that there was none.
        if (defaultHomeActivity != null && !defaultHomeActivity.getPackageName().equals(getActivity().getPackageName())) {
            selector.putExtra(HomeActivity.PARAM_PREFERRED_LAUNCHER, defaultHomeActivity.getPackageName());
        } else {
            selector.putExtra(HomeActivity.PARAM_PREFERRED_LAUNCHER, "");
        }
        // Arguments exist only when the fragment was created with a Bundle, as
        // HomeSettingGuideActivity does; newInstance() passes none, so the extra is left out.
        if (getArguments() != null) {
            selector.putExtra("isHomeKeySettingNoti", getArguments().getBoolean("isHomeKeySettingNoti", false));
        }

        SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        // commit() writes before returning, so the key is already gone when the chooser starts.
        sharedPreferences.edit().remove(LockerApplication.KEY_PREFERRED_LAUNCHER).commit();
        startActivityForResult(selector, REQ_CODE_CHOOSE_LAUNCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_CHOOSE_LAUNCH) {
            // Checked again after the chooser returns, whatever its result code, because the user
            // may have picked another home.
            ComponentName currentDefaultHome = LockUtils.findDefaultHomeActivity(getActivity());
            // Not picked as home: the home activity is disabled again.
            if (currentDefaultHome == null || !TextUtils.equals(getActivity().getPackageName(), currentDefaultHome.getPackageName())) {
                LockUtils.enableComponent(getActivity(), getActivity().getPackageManager(), HomeActivity.class, false);
            }
            // In HomeSettingGuideActivity this pops the only entry, and its back-stack listener
            // then finishes the activity.
            getFragmentManager().popBackStack();
        }
    }
}
