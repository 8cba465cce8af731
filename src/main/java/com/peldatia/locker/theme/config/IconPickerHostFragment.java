/*
 * Hosts a ViewPager for editing one lock-screen shortcut slot. It has an app picker page and a
 * custom icon picker page, or only the icon picker when the slot is fixed. The slot index and the
 * fixed flag come from the arguments or the saved state, are written back in onSaveInstanceState,
 * and decide both the page set and the starting tab. Tab button clicks and page swipes both update
 * currentTab, and updateTab disables the button of the tab being shown. Choices made in the child
 * pages are stored through ShortcutManager on RoboAsyncTasks, each given the slot index held by
 * this fragment.
 */
package com.peldatia.locker.theme.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.launch.ShortcutManager;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

public class IconPickerHostFragment extends LockScreenSettingFragment implements ViewPager.OnPageChangeListener {
    @InjectView(R.id.icons_pager) private ViewPager pickerPager;
    @InjectView(R.id.tab_apps) private Button tabApps;
    @InjectView(R.id.tab_icons) private Button tabIcons;

    @Inject private ShortcutManager shortcutManager;

    /**
     * These keys are used both for the creation arguments and for the saved instance state.
     */
    public static final String KEY_ICON_INDEX = "iconIndex";
    public static final String KEY_ICON_FIXED = "fixed";
    public static final String KEY_TAB = "tab";

    private int currentTab;
    private int iconIndex;
    private boolean iconFixed;

    private PagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the arguments on first creation. After a restore, it uses the bundle written by
        // onSaveInstanceState, which stores the same keys.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;

        iconIndex = bundle.getInt(KEY_ICON_INDEX);
        iconFixed = bundle.getBoolean(KEY_ICON_FIXED);

        // A fixed slot starts with the icons tab marked as current, although its pager holds only
        // the icon page, at index 0.
        currentTab = iconFixed ? 1 : 0;

        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.theme_icon_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A saved tab overrides the default set in onCreateView; a missing key gives tab 0.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(KEY_TAB, 0);
        }

        initTab();
        initPager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, currentTab);
        outState.putInt(KEY_ICON_INDEX, iconIndex);
        outState.putBoolean(KEY_ICON_FIXED, iconFixed);
    }

    private void initPager() {
        // One page for a fixed slot. Otherwise the app page is at index 0 and the icon page at
        // index 1, matching the tab numbers that updatePager and onPageSelected use.
        PickerFragmentFactory[] pickerFragmentFactories = new PickerFragmentFactory[iconFixed ? 1 : 2];

        // The same factory is reused for both page layouts.
        final PickerFragmentFactory customIconPickerFactory = new PickerFragmentFactory() {
            @Override
            public Fragment newFragment(ShortcutManager.Shortcut shortcut) {
                CustomIconPickerFragment customIconPickerFragment = new CustomIconPickerFragment();

                customIconPickerFragment.setOnIconSelectedListener(new CustomIconPickerFragment.OnIconSelectedListener() {
                    @Override
                    public void onIconSelected(int drawableResId) {
                        // Stores the chosen drawable id as the slot's custom icon; removing the
                        // selection sends 0 instead.
                        new UpdateCustomIconTask(getActivity().getApplicationContext(), iconIndex, drawableResId).execute();
                    }

                    @Override
                    public void onRemoveSelection() {
                        new UpdateCustomIconTask(getActivity().getApplicationContext(), iconIndex, 0).execute();
                    }
                });

                Bundle arguments = new Bundle();
                // Pre-checks the slot's current icon; CustomIconPickerFragment matches this id
                // against its list.
                arguments.putInt(CustomIconPickerFragment.KEY_SELECT_ICON, shortcut.iconResId);
                customIconPickerFragment.setArguments(arguments);

                return customIconPickerFragment;
            }
        };

        if (iconFixed) {
            pickerFragmentFactories[0] = customIconPickerFactory;
        } else {
            pickerFragmentFactories[0] = new PickerFragmentFactory() {
                @Override
                public Fragment newFragment(ShortcutManager.Shortcut shortcut) {
                    LaunchAppPickerFragment launchAppPickerFragment = new LaunchAppPickerFragment();

                    launchAppPickerFragment.setOnAppSelectedListener(new LaunchAppPickerFragment.OnAppSelectedListener() {
                        @Override
                        public void onAppSelected(String selectedPackageName, String selectedActivityName) {
                            new UpdateLaunchAppTask(getActivity().getApplicationContext(), iconIndex,
                                    selectedPackageName, selectedActivityName).execute();
                        }

                        @Override
                        public void onRemoveSelection() {
                            new ResetLaunchAppTask(getActivity().getApplicationContext(), iconIndex).execute();
                        }
                    });

                    Bundle arguments = new Bundle();
                    // The package and activity are passed for pre-selection only when the slot is
                    // currently an app shortcut. Otherwise the arguments bundle stays empty.
                    if (shortcut.action == R.id.action_quick_app) {
                        arguments.putString(LaunchAppPickerFragment.KEY_SELECT_PACKAGE_NAME, shortcut.packageName);
                        arguments.putString(LaunchAppPickerFragment.KEY_SELECT_ACTIVITY_NAME, shortcut.activityName);
                    }
                    launchAppPickerFragment.setArguments(arguments);

                    return launchAppPickerFragment;
                }
            };

            pickerFragmentFactories[1] = customIconPickerFactory;
        }

        // The pages are nested inside this fragment, so they are managed by the child fragment
        // manager.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), pickerFragmentFactories);
        pickerPager.setAdapter(pagerAdapter);

        // Swipes reach onPageSelected, which keeps the tab buttons in step with the page.
        pickerPager.setOnPageChangeListener(this);
    }

    private void initTab() {
        updateTab();

        // A fixed slot gets no tab click listeners, so its buttons never change the page.
        if (!iconFixed) {
        tabApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 0;
                updateTab();
                updatePager();
            }
        });

        tabIcons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                updateTab();
                updatePager();
            }
        });
        }
    }

    private void updatePager() {
        // The second argument makes the pager scroll smoothly to the page instead of jumping.
        pickerPager.setCurrentItem(currentTab, true);
    }

    private void updateTab() {
        // Only 0 counts as the apps tab; any other value is treated as the icons tab.
        if (currentTab == 0) {
            tabApps.setEnabled(false);
            tabIcons.setEnabled(true);
        } else {
            tabApps.setEnabled(true);
            tabIcons.setEnabled(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page index and tab number are the same, because the app page is 0 and the icon page is
        // 1.
        currentTab = position;
        updateTab();
    }


    /**
     * Builds one pager page from the slot's current shortcut.
     */
    interface PickerFragmentFactory {
        public Fragment newFragment(ShortcutManager.Shortcut shortcut);
    }

    public class PagerAdapter extends FragmentPagerAdapter {
        PickerFragmentFactory[] factories;

        public PagerAdapter(FragmentManager fm, PickerFragmentFactory[] factories) {
            super(fm);
            this.factories = factories;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment for the position,
            // and the shortcut is read from ShortcutManager at that moment.
            return factories[position].newFragment(shortcutManager.getShortcut(iconIndex));
        }

        @Override
        public int getCount() {
            return factories.length;
        }
    }

    /**
     * call runs off the UI thread under RoboAsyncTask, with ThemeManager injected into the task
     * itself.
     */
    class UpdateCustomIconTask extends RoboAsyncTask<Void> {
        @Inject
        private ThemeManager themeManager;

        private final int iconIndex;
        private final int iconResId;

        protected UpdateCustomIconTask(Context context, int iconIndex, int iconResId) {
            super(context);
            this.iconIndex = iconIndex;
            this.iconResId = iconResId;
        }

        @Override
        public Void call() throws Exception {
            // An iconResId of 0 is what onRemoveSelection sends to clear the custom icon.
            shortcutManager.updateCustomIcon(getContext(), themeManager.getThemeResources(), iconIndex, iconResId);
            return null;
        }
    }

    class UpdateLaunchAppTask extends RoboAsyncTask<Void> {
        @Inject
        private ThemeManager themeManager;

        private final int iconIndex;
        private final String packageName;
        private final String activityName;

        protected UpdateLaunchAppTask(Context context, int iconIndex, String packageName, String activityName) {
            super(context);
            this.iconIndex = iconIndex;
            this.packageName = packageName;
            this.activityName = activityName;
        }

        @Override
        public Void call() throws Exception {
            shortcutManager.updateAppShortcut(getContext(), themeManager.getThemeResources(), iconIndex, packageName, activityName);
            return null;
        }
    }

    class ResetLaunchAppTask extends RoboAsyncTask<Void> {
        @Inject
        private ThemeManager themeManager;

        private final int iconIndex;

        protected ResetLaunchAppTask(Context context, int iconIndex) {
            super(context);
            this.iconIndex = iconIndex;
        }

        @Override
        public Void call() throws Exception {
            shortcutManager.resetLaunchApp(getContext(), themeManager.getThemeResources(), iconIndex);
            return null;
        }
    }
}
