/*
 * Runs a five-page animated tutorial inside the lock screen activity and ends by letting the user
 * pick a launcher. Each page view is tagged with its position so the init and start helpers can
 * find it in the ViewPager. A page is reset with initTutorial and then animated with
 * startTutorial, first on resume after the next layout and afterwards whenever a drag ends. The
 * start button on the last page enables the locker's home activity, opens the launcher chooser for
 * a result, and on return disables that activity again unless the locker became default, then asks
 * the activity to close this fragment. The startButtonPressed flag keeps onResume from restarting
 * the tutorial during that chooser round trip.
 */
package com.peldatia.locker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.peldatia.locker.custom.TutorialLayout;
import com.peldatia.locker.custom.WallpaperChangeLayout;
import com.peldatia.locker.home.ClearHomeDummyActivity;
import com.peldatia.locker.home.HomeActivity;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;

import roboguice.fragment.RoboFragment;
import roboguice.util.Ln;

public class TutorialFragment extends RoboFragment {
    /**
     * Request code that onActivityResult matches to recognise the launcher chooser result.
     */
    private static final int REQ_CODE_CHOOSE_LAUNCH = 111;

    /**
     * Also used as the offscreen page limit, so every page stays instantiated and findViewWithTag
     * can reach any of them.
     */
    private static final int TUTORIAL_PAGE_COUNT = 5;
    private TutorialPagerAdapter tutorialPagerAdapter;
    private ViewPager viewPager;
    private ViewGroup indicatorGroup;
    private Button lockerStartButton;

    private SharedPreferences sharedPreferences;
    /**
     * Default launcher recorded before the chooser opens; openLauncherChooser passes its package
     * as preferred_launcher.
     */
    private ComponentName defaultHomeActivity;

    /**
     * Set while the launcher chooser is open, so onResume, which runs again on return, does not
     * reset and restart the tutorial. onActivityResult clears it.
     */
    private boolean startButtonPressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        viewPager = (ViewPager) view.findViewById(R.id.tutorial_pager);
        indicatorGroup = (ViewGroup) view.findViewById(R.id.page_indicator);
        lockerStartButton = (Button) view.findViewById(R.id.locker_start_button);
        lockerStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startButtonPressed = true;
                // Must run before openLauncherChooser, because it enables HomeActivity and records
                // defaultHomeActivity, which the chooser intent reads.
                prepareForLauncherChooser();
                openLauncherChooser();
            }
        });

        tutorialPagerAdapter = new TutorialPagerAdapter(getActivity());
        viewPager.setAdapter(tutorialPagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // With a limit of 5 on a 5-page pager, all pages are kept attached, which the tag lookups
        // in initTutorial and startTutorial depend on.
        viewPager.setOffscreenPageLimit(TUTORIAL_PAGE_COUNT);
    }

    /**
     * The host must be a LockScreenActivity. Its status bar setup is rerun both when this fragment
     * attaches and when it detaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LockScreenActivity)getActivity()).configureTransparentStatusBarVisibility();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((LockScreenActivity)getActivity()).configureTransparentStatusBarVisibility();
    }

    /**
     * Builds the five pages from fixed layouts and tags each root view with its Integer position.
     * The fragment looks pages up by that tag rather than through the adapter.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public TutorialPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return TUTORIAL_PAGE_COUNT;
        }

        @Override
        public View instantiateItem(ViewGroup pager, int position) {
            View view = null;
            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.tutorial_intro, null);
                    // The Integer tag equals the boxed int later passed to findViewWithTag, which
                    // is how a page index maps to its view.
                    view.setTag(Integer.valueOf(position));
                    break;
                case 1:
                    view = inflater.inflate(R.layout.tutorial_theme, null);
                    view.setTag(Integer.valueOf(position));
                    break;
                case 2:
                    view = inflater.inflate(R.layout.tutorial_wallpaper, null);
                    view.setTag(Integer.valueOf(position));
                    break;
                case 3:
                    view = inflater.inflate(R.layout.tutorial_shortcut, null);
                    view.setTag(Integer.valueOf(position));
                    break;
                case 4:
                    view = inflater.inflate(R.layout.tutorial_homebutton, null);
                    view.setTag(Integer.valueOf(position));
                    break;
            }
            // The view is added to the pager directly and returned as the page key, which
            // isViewFromObject compares by identity.
            pager.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object view) {
            pager.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View pager, Object object) {
            return pager == object;
        }
    }

    /**
     * Enables the locker's home activity while it is not the default launcher,
     * clearing the current default home choice first.
     */
    private void prepareForLauncherChooser() {
        ComponentName currentDefaultHome = LockUtils.findDefaultHomeActivity(getActivity());
        String packageName = getActivity().getPackageName();

        // A null default means no launcher is set as default. In that case, as when another
        // package is default, the locker is not the default and the setup runs.
        if (currentDefaultHome == null || !TextUtils.equals(packageName, currentDefaultHome.getPackageName())) {
            PackageManager pm = getActivity().getPackageManager();
            defaultHomeActivity = LockUtils.findDefaultHomeActivity(getActivity());

            // Only when another launcher is default, ClearHomeDummyActivity is enabled just for
            // one resolve of the home intent with the homeDummy extra and then disabled again.
            if (defaultHomeActivity != null) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.putExtra("homeDummy", true);

                LockUtils.enableComponent(getActivity(), pm, ClearHomeDummyActivity.class, true);
                pm.resolveActivity(homeIntent, 0);
                LockUtils.enableComponent(getActivity(), pm, ClearHomeDummyActivity.class, false);
            }
            // Enables the locker's home activity for the chooser. onActivityResult disables it
            // again if the locker did not become the default.
            LockUtils.enableComponent(getActivity(), pm, HomeActivity.class, true);
        }
    }

    private void openLauncherChooser() {
        // Opens the launcher selection screen.
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);

        String packageName = getActivity().getPackageName();
        // The recorded launcher is suggested only when it belongs to another package; otherwise
        // preferred_launcher is the empty string.
        if (defaultHomeActivity != null && !defaultHomeActivity.getPackageName().equals(packageName)) {
            selector.putExtra("preferred_launcher", defaultHomeActivity.getPackageName());
        } else {
            selector.putExtra("preferred_launcher", "");
        }
        // The home-key notification flag is forwarded only when the fragment was created with
        // arguments.
        if (getArguments() != null) {
            boolean isHomeKeySettingNotification = getArguments().getBoolean("isHomeKeySettingNoti", false);
            selector.putExtra("isHomeKeySettingNoti", isHomeKeySettingNotification);
        }

        // Removes any saved preferred_launcher preference. commit writes the change synchronously
        // before the chooser starts.
        sharedPreferences.edit().remove("preferred_launcher").commit();
        startActivityForResult(selector, REQ_CODE_CHOOSE_LAUNCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for any result, so the next resume can restart the tutorial.
        startButtonPressed = false;
        if (requestCode == REQ_CODE_CHOOSE_LAUNCH) {
            String packageName = getActivity().getPackageName();
            ComponentName currentDefaultHome = LockUtils.findDefaultHomeActivity(getActivity());

            // If the user did not make the locker the default, its home activity is disabled
            // again.
            if (currentDefaultHome == null || !TextUtils.equals(packageName, currentDefaultHome.getPackageName())) {
                PackageManager pm = getActivity().getPackageManager();
                LockUtils.enableComponent(getActivity(), pm, HomeActivity.class, false);
            }

            // remove tutorial fragment
            ((LockScreenActivity) getActivity()).closeTutorialFragment(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while returning from the launcher chooser.
        if (!startButtonPressed) {
            // Every page is reset now, while the first page is started only after the next layout
            // pass.
            initTutorialAll();

            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once after layout: it shows page 0 and starts its animation.
                    viewPager.setCurrentItem(0);
                    startTutorial(0);

                    ViewTreeObserver obs = viewPager.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from API 16. Older versions only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Resets all pages once when a drag actually moves the pager. It starts the current page's
     * animation when the scroll goes idle or begins settling. currentState is kept here because
     * onPageScrolled receives no scroll state.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        private int currentState = 0;
        private boolean actionOn = false;

        @Override
        public void onPageSelected(int index) {
        }

        @Override
        public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
            // positionOffset is 0 while a page sits exactly in place, so a touch that does not
            // move the pager resets nothing. actionOn limits the reset to once per drag.
            if (!actionOn && currentState == ViewPager.SCROLL_STATE_DRAGGING && positionOffset != 0f) {
                Ln.d("onPageScrolled : dragging");
                actionOn = true;
                initTutorialAll();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            currentState = state;
            // Settling counts as the end of the drag, so the current page's animation starts
            // without waiting for idle.
            if (actionOn && (currentState == ViewPager.SCROLL_STATE_IDLE || currentState == ViewPager.SCROLL_STATE_SETTLING)) {
                Ln.d("onPageScrolled : idle");
                actionOn = false;
                startTutorial(viewPager.getCurrentItem());
            }
        }
    };

    /**
     * Resets each page without fading. Through initTutorial, this also hides the indicator and the
     * start button.
     */
    private void initTutorialAll() {
        for (int index = 0; index < TUTORIAL_PAGE_COUNT; index++) {
            initTutorial(index, false);
        }
    }

    /**
     * Out-of-range indexes and pages not found by tag are ignored. The indicator and start button
     * are hidden before the page is reset, and startTutorial shows one of them again.
     */
    private void initTutorial(int index, boolean smoothly) {
        if (index < 0 || index >= TUTORIAL_PAGE_COUNT)
            return;
        final ViewGroup target = (ViewGroup) viewPager.findViewWithTag(index);
        if (target == null)
            return;
        indicatorGroup.setVisibility(View.GONE);
        lockerStartButton.setVisibility(View.GONE);
        switch (index) {
            case 0:
                initTutorialIntro(target, smoothly);
                break;
            case 1:
                initTutorialTheme(target, smoothly);
                break;
            case 2:
                initTutorialWallpaper(target, smoothly);
                break;
            case 3:
                initTutorialShortcut(target, smoothly);
                break;
            case 4:
                initTutorialHomebutton(target, smoothly);
                break;
        }
    }

    /**
     * Makes the intro background visible again with any running fade cleared, undoing
     * startTutorialIntro. The content fades out when smoothly is true and is hidden at once
     * otherwise.
     */
    private void initTutorialIntro(final ViewGroup target, boolean smoothly) {
        View bg = target.findViewById(R.id.intro_bg);
        bg.clearAnimation();
        bg.setVisibility(View.VISIBLE);
        View blurBg = target.findViewById(R.id.intro_bg_blur);
        blurBg.setVisibility(View.VISIBLE);

        final ViewGroup tutorialContent = (ViewGroup) target.findViewById(R.id.tutorial_content);
        if (tutorialContent.getVisibility() == View.VISIBLE) {
            if (smoothly) {
                hideTutorialContent(tutorialContent);
            } else {
                tutorialContent.clearAnimation();
                tutorialContent.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides the content, faded when smoothly and immediately otherwise, before calling its init.
     * The wallpaper, shortcut and home button pages follow the same steps.
     */
    private void initTutorialTheme(final ViewGroup target, boolean smoothly) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        if (tutorialLayout.getVisibility() == View.VISIBLE) {
            if (smoothly) {
                hideTutorialContent(tutorialLayout);
            } else {
                tutorialLayout.clearAnimation();
                tutorialLayout.setVisibility(View.INVISIBLE);
            }
        }
        tutorialLayout.init();
    }

    private void initTutorialWallpaper(final ViewGroup target, boolean smoothly) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        if (tutorialLayout.getVisibility() == View.VISIBLE) {
            if (smoothly) {
                hideTutorialContent(tutorialLayout);
            } else {
                tutorialLayout.clearAnimation();
                tutorialLayout.setVisibility(View.INVISIBLE);
            }
        }
        tutorialLayout.init();
        // The wallpaper page also calls init on its WallpaperChangeLayout, whose animation
        // startTutorialWallpaper chains after the content animation.
        WallpaperChangeLayout wallpaperChangeLayout = (WallpaperChangeLayout) target.findViewById(R.id.background_wallpaper);
        wallpaperChangeLayout.init();
    }

    private void initTutorialShortcut(final ViewGroup target, boolean smoothly) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        if (tutorialLayout.getVisibility() == View.VISIBLE) {
            if (smoothly) {
                hideTutorialContent(tutorialLayout);
            } else {
                tutorialLayout.clearAnimation();
                tutorialLayout.setVisibility(View.INVISIBLE);
            }
        }
        tutorialLayout.init();
    }

    private void initTutorialHomebutton(final ViewGroup target, boolean smoothly) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        if (tutorialLayout.getVisibility() == View.VISIBLE) {
            if (smoothly) {
                hideTutorialContent(tutorialLayout);
            } else {
                tutorialLayout.clearAnimation();
                tutorialLayout.setVisibility(View.INVISIBLE);
            }
        }
        tutorialLayout.init();
    }

    /**
     * Moves the active dot to the index position, swaps the indicator and the start button, then
     * runs the page's start helper. Like initTutorial, it does nothing for an out-of-range index
     * or for a page missing from the pager.
     */
    private void startTutorial(int index) {
        if (index < 0 || index >= TUTORIAL_PAGE_COUNT)
            return;
        final ViewGroup target = (ViewGroup) viewPager.findViewWithTag(index);
        if (target == null)
            return;
        View activeIndicator = indicatorGroup.findViewById(R.id.active_indicator);
        // Removing and then re-adding at index makes the active dot the child at that position;
        // for index 2 it becomes the third child of the group.
        indicatorGroup.removeView(activeIndicator);
        indicatorGroup.addView(activeIndicator, index);
        // The last page, index 4, shows the start button in place of the page indicator.
        if(index == 4) {
            lockerStartButton.setVisibility(View.VISIBLE);
            indicatorGroup.setVisibility(View.GONE);
        } else {
            lockerStartButton.setVisibility(View.GONE);
            indicatorGroup.setVisibility(View.VISIBLE);
        }

        switch (index) {
            case 0:
                startTutorialIntro(target);
                break;
            case 1:
                startTutorialTheme(target);
                break;
            case 2:
                startTutorialWallpaper(target);
                break;
            case 3:
                startTutorialShortcut(target);
                break;
            case 4:
                startTutorialHomebutton(target);
                break;
        }
    }

    private void startTutorialIntro(final ViewGroup target) {
        final ViewGroup tutorialContent = (ViewGroup) target.findViewById(R.id.tutorial_content);
        final View introBg = target.findViewById(R.id.intro_bg);

        // When animation is allowed, the content is shown and the intro background fades out over
        // 1000 ms on top of it. Otherwise the background is hidden at once.
        if (LockerApplication.isAnimatable()) {
            tutorialContent.clearAnimation();
            tutorialContent.setVisibility(View.VISIBLE);
            Animation ani = new AlphaAnimation(1.0f, 0.0f);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    introBg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An alpha animation does not change the view's own visibility, so the
                    // background is set invisible at the end to stay hidden after the fade.
                    introBg.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ani.setDuration(1000);
            introBg.startAnimation(ani);
        } else {
            tutorialContent.setVisibility(View.VISIBLE);
            introBg.setVisibility(View.INVISIBLE);
        }
    }

    private void startTutorialTheme(final ViewGroup target) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        tutorialLayout.clearAnimation();
        tutorialLayout.setVisibility(View.VISIBLE);
        tutorialLayout.startTutorialAnimation();
    }

    private void startTutorialWallpaper(final ViewGroup target) {
        final TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        tutorialLayout.clearAnimation();
        tutorialLayout.setVisibility(View.VISIBLE);
        // The listener is set before the animation starts, so the wallpaper animation runs once
        // the content animation reports it has finished.
        tutorialLayout.setTutorialAnimationListener(new TutorialLayout.TutorialAnimationListener() {
            @Override
            public void afterAnimation() {
                WallpaperChangeLayout wallpaperChangeLayout = (WallpaperChangeLayout) target.findViewById(R.id.background_wallpaper);
                wallpaperChangeLayout.startTutorialAnimation(10);
            }
        });
        tutorialLayout.startTutorialAnimation();
    }

    private void startTutorialShortcut(final ViewGroup target) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        tutorialLayout.clearAnimation();
        tutorialLayout.setVisibility(View.VISIBLE);
        tutorialLayout.startTutorialAnimation();
    }

    private void startTutorialHomebutton(final ViewGroup target) {
        TutorialLayout tutorialLayout = (TutorialLayout) target.findViewById(R.id.tutorial_content);
        tutorialLayout.clearAnimation();
        tutorialLayout.setVisibility(View.VISIBLE);
        tutorialLayout.startTutorialAnimation();
    }

    /**
     * Fades the view out over 200 ms and only then marks it INVISIBLE, so it stays hidden once the
     * animation ends.
     */
    private void hideTutorialContent(final ViewGroup target) {
        Animation ani = new AlphaAnimation(1.0f, 0f);
        ani.setDuration(200);
        ani.setInterpolator(new AccelerateDecelerateInterpolator());
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        target.startAnimation(ani);
    }

    /**
     * Fades the view in over 200 ms and marks it VISIBLE when the fade ends.
     */
    private void showTutorialContent(final ViewGroup target) {
        Animation ani = new AlphaAnimation(0f, 1.0f);
        ani.setDuration(200);
        ani.setInterpolator(new AccelerateDecelerateInterpolator());
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        target.startAnimation(ani);
    }

}
