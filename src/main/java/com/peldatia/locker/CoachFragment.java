/*
 * Shows a full-screen coach-mark overlay for one of four coach types. It inflates one layout per
 * type and plays a chain of view animations that ends with coachFinished set to true. onCreateView
 * picks the layout and restores the type and target rect from saved state. onViewCreated then runs
 * initCoach, which looks up and hides the views, and startCoach, which plays the chain; init must
 * come first because the start methods read the view fields that init fills. Each step's
 * AnimationListener starts the next step, and below Honeycomb the final state is shown at once.
 * Taps on the root view are ignored until coachFinished is true; after that they either hand off
 * from the theme-shop coach to the theme-option coach or ask the host LockScreenActivity to close
 * this fragment.
 */
package com.peldatia.locker;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatia.locker.custom.MultiLineTypeWriterView;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

import roboguice.fragment.RoboFragment;

/**
 * Fragment that owns one coach overlay. Its view fields are grouped per coach type, and only the
 * group matching coachType is filled, by its init method.
 */
public class CoachFragment extends RoboFragment {

    private static final String STATE_KEY_COACH_TYPE = "coachType";
    private static final String STATE_KEY_COACH_TARGET_RECT = "coachTargetRect";
    /**
     * Defaults to the main-option coach, so a fragment built with the no-argument constructor and
     * no saved state shows that coach.
     */
    private CoachType coachType = CoachType.COACH_MAIN_OPTION;
    /**
     * Runs the delayed steps of the theme-option coach. It is bound to the looper of the thread
     * that constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Gate for closeCoachFragment. startCoach resets it to false, and the last step of each
     * coach's chain sets it to true.
     */
    private boolean coachFinished = false;

    public CoachFragment() {}

    /**
     * Used when the caller picks the coach type, for example when closeCoachFragment chains from
     * the theme-shop coach to the theme-option coach.
     */
    @SuppressLint("ValidFragment")
    public CoachFragment(CoachType coachType) {
        this.coachType = coachType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored by enum name so onCreateView can rebuild the type with valueOf. The rect is
        // stored next to it, even when it is null.
        outState.putString(STATE_KEY_COACH_TYPE, coachType.name());
        outState.putParcelable(STATE_KEY_COACH_TARGET_RECT, coachTargetRect);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // After the view is recreated, the saved name and rect replace whatever the constructor
        // and setCoachTargetRect set. The no-argument constructor then still restores the right
        // coach. The name must match an enum constant, because valueOf throws on an unknown name.
        if (savedInstanceState != null) {
            String savedCoachType = savedInstanceState.getString(STATE_KEY_COACH_TYPE);
            if (savedCoachType != null) {
                coachType = CoachType.valueOf(savedCoachType);
            }
            coachTargetRect = savedInstanceState.getParcelable(STATE_KEY_COACH_TARGET_RECT);
        }

        // Any type other than the first three, that is COACH_SYSTEM_UNLOCK, falls through to the
        // system-unlock layout. Each init method casts the inflated root to ViewGroup, so every
        // one of these layouts needs a ViewGroup root.
        return coachType == CoachType.COACH_MAIN_OPTION ? inflater.inflate(R.layout.coach_main_option_layout, container, false) :
               coachType == CoachType.COACH_THEMESHOP ? inflater.inflate(R.layout.coach_themeshop_layout, container, false) :
               coachType == CoachType.COACH_THEME_OPTION ? inflater.inflate(R.layout.coach_theme_option_layout, container, false) :
               inflater.inflate(R.layout.coach_system_unlock_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initCoach must run before startCoach, because each start method reads view fields that
        // only the matching init method assigns.
        initCoach(view);
        startCoach();
        // The listener sits on the whole overlay root, so a tap anywhere is routed to
        // closeCoachFragment. That method ignores the tap until the animation chain has finished.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCoachFragment();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The staggered steps of the theme-option coach do not run once the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Dispatches on coachType in the same order as onCreateView, so each init method receives the
     * layout inflated for its own type.
     */
    private void initCoach(View inflatedView) {
        if (coachType == CoachType.COACH_MAIN_OPTION) {
            initMainOptionCoachGroup(inflatedView);
        } else if (coachType == CoachType.COACH_THEMESHOP) {
            initThemeshopCoachGroup(inflatedView);
        } else if (coachType == CoachType.COACH_THEME_OPTION) {
            initThemeOptionCoachGroup(inflatedView);
        } else {
            initSystemUnlockCoachGroup(inflatedView);
        }

        // Runs for every coach type. The padding is applied only if the layout has a
        // coach_layout_group view.
        configureTransparentStatusBarVisibility(inflatedView);
    }

    private void startCoach() {
        // Cleared before the chain starts, so a tap made before the last step ends is ignored.
        coachFinished = false;
        if (coachType == CoachType.COACH_MAIN_OPTION) {
            startMainCoach();
        } else if (coachType == CoachType.COACH_THEMESHOP) {
            startThemeshopCoach();
        } else if (coachType == CoachType.COACH_THEME_OPTION) {
            startThemeCoach();
        } else {
            startSystemUnlockCoach();
        }
    }

    private void closeCoachFragment() {
        // Taps before coachFinished is true do nothing. This also skips the work when the fragment
        // is detached or the activity is finishing. Both branches cast the host to
        // LockScreenActivity, so the fragment must be hosted by that activity.
        if (coachFinished && getActivity() != null && !getActivity().isFinishing()) {
            // The theme-shop coach does not close itself here. It asks the activity to open a new
            // theme-option coach fragment, so the two coaches are shown back to back. Every other
            // type asks the activity to close this fragment.
            if (coachType == CoachType.COACH_THEMESHOP) {
                ((LockScreenActivity) getActivity()).openCoachFragment(new CoachFragment(CoachType.COACH_THEME_OPTION));
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                ((LockScreenActivity) getActivity()).closeCoachFragment(CoachFragment.this);
            }

        }
    }

    /**
     * Pads the overlay so its content clears the system bars when the status bar is drawn
     * transparently. Both preferences are read from the locker's shared preferences.
     */
    public void configureTransparentStatusBarVisibility(View view) {
        SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        // Defaults to true, so the padding is applied unless the user has turned the transparent
        // status bar off.
        boolean transparentStatusBar = sharedPreferences.getBoolean("setting_transparent_statusbar", true);

        // The padding is applied only from KitKat upward and only while the transparent-status-bar
        // setting is on. Otherwise the layout keeps its own padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && transparentStatusBar) {
            boolean hideStatusBar = sharedPreferences.getBoolean("setting_hide_statusbar", false);

            // A hidden status bar takes no room at the top, so the top padding becomes 0. For
            // example, with hide=true and a 96 px navigation bar, the padding is (0, 0, 0, 96).
            int statusBarHeight = (hideStatusBar) ? 0 : StatusBarUtils.getStatusBarHeight(getActivity());
            int navigationBarHeight = StatusBarUtils.getNavigationBarHeight(getActivity());


            ViewGroup coachLayoutGroup = (ViewGroup) view.findViewById(R.id.coach_layout_group);
            if (coachLayoutGroup != null) {
                // Left and right padding are set to 0, which replaces any horizontal padding
                // defined in the layout.
                coachLayoutGroup.setPadding(0, statusBarHeight, 0, navigationBarHeight);
            }
        }
    }

    /**
     * The four coaches, each with its own layout and animation chain. The helper methods turn a
     * set of coach types into a comma-separated string of enum names and back.
     */
    public static enum CoachType {
        COACH_MAIN_OPTION,
        COACH_THEMESHOP,
        COACH_THEME_OPTION,
        COACH_SYSTEM_UNLOCK;

        /**
         * Splits on commas and maps each piece with valueOf, keeping the input order. The split
         * does not trim, so "COACH_THEMESHOP, COACH_THEME_OPTION" fails on the leading space of
         * the second name. valueOf throws IllegalArgumentException for any unknown name, and a
         * null input gives an empty list.
         */
        public static List<CoachType> parseFromCommaDelimiteredNames(String commaDelimiteredNames) {
            List<CoachType> result = new ArrayList<CoachType>();
            String[] coachTypeNames = StringUtils.commaDelimitedListToStringArray(commaDelimiteredNames);
            // Duplicates are kept: "COACH_THEMESHOP,COACH_THEMESHOP" yields a list with two
            // entries.
            for (String coachTypeName : coachTypeNames) {
                CoachType coachType = CoachType.valueOf(coachTypeName);
                result.add(coachType);
            }
            return result;
        }

        /**
         * @return comma delimiter names of all CoachTypes
         */
        public static String getCommaDelimiteredNames() {
            StringBuilder builder = new StringBuilder();
            int typeCount = CoachType.values().length;
            for (int i = 0; i < typeCount; i++) {
                CoachType value = CoachType.values()[i];
                builder.append(value.name());
                // The last index (typeCount - 1) is skipped, so no trailing comma is written.
                if (i < typeCount - 1) {
                    builder.append(",");
                }
            }
            return builder.toString();
        }
    }

    private void initSystemUnlockCoachGroup(View inflatedView) {
        // The system-unlock layout is sized from coachTargetRect, so setCoachTargetRect must be
        // called before the view is created. The rect is saved in onSaveInstanceState, like the
        // coach type.
        systemUnlockCoachGroup = (ViewGroup) inflatedView;

        View coachTarget = systemUnlockCoachGroup.findViewById(R.id.coach_target);
        // The cast requires coach_target's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coachTarget.getLayoutParams();
        // The target is sized and placed vertically from the rect, but its left margin is not
        // changed. For example, Rect(0, 300, 720, 420) gives width 720, height 120 and topMargin
        // 300.
        layoutParams.width = coachTargetRect.width();
        layoutParams.height = coachTargetRect.height();
        layoutParams.topMargin = coachTargetRect.top;
        coachTarget.setLayoutParams(layoutParams);

        View coachGuideRect = systemUnlockCoachGroup.findViewById(R.id.coach_guide_rect);
        // The rect, line and title start hidden. startSystemUnlockCoach reveals them, either by
        // animating them one after another or all at once below Honeycomb.
        coachGuideRect.setVisibility(View.INVISIBLE);

        View coachGuideLine = systemUnlockCoachGroup.findViewById(R.id.coach_guide_line);
        coachGuideLine.setVisibility(View.INVISIBLE);

        View coachGuideTitle = systemUnlockCoachGroup.findViewById(R.id.coach_guide_title);
        coachGuideTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * Below Honeycomb the three guide views are shown at once and the coach is marked finished
     * immediately. From Honeycomb upward the animation chain does this step by step.
     */
    private void startSystemUnlockCoach() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startGuideRectAnimation();
        } else {
            systemUnlockCoachGroup.findViewById(R.id.coach_guide_rect).setVisibility(View.VISIBLE);
            systemUnlockCoachGroup.findViewById(R.id.coach_guide_line).setVisibility(View.VISIBLE);
            systemUnlockCoachGroup.findViewById(R.id.coach_guide_title).setVisibility(View.VISIBLE);

            coachFinished = true;
        }
    }


    /**
     * First link of the system-unlock chain: rect, then line, then title. Each step starts from
     * the previous step's onAnimationEnd.
     */
    private void startGuideRectAnimation() {
        final View coachGuideRect = systemUnlockCoachGroup.findViewById(R.id.coach_guide_rect);

        Animation ani = createSystemUnlockGuideRectAnim();
        // The views in this chain stay INVISIBLE, and fillAfter keeps each animation's final
        // transformation applied after it ends.
        ani.setFillAfter(true);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startSystemUnlockGuideLineAnim();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        coachGuideRect.startAnimation(ani);
    }

    /**
     * Second link of the chain. It reuses the downward line animation shared with the main and
     * theme-shop coaches.
     */
    private void startSystemUnlockGuideLineAnim() {
        final View coachGuideLine = systemUnlockCoachGroup.findViewById(R.id.coach_guide_line);

        Animation ani = createGuideLineDownAnimation();
        ani.setFillAfter(true);
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startSystemUnlockGuideTitleAnim();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        coachGuideLine.startAnimation(ani);
    }

    /**
     * Last link of the system-unlock chain. It sets coachFinished only when the title animation
     * ends, so taps close the coach only after the whole chain has run.
     */
    private void startSystemUnlockGuideTitleAnim() {
        final View coachGuideTitle = systemUnlockCoachGroup.findViewById(R.id.coach_guide_title);

        Animation ani = createGuideTitleAnimation();
        ani.setFillAfter(true);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coachFinished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        coachGuideTitle.startAnimation(ani);
    }


    /**
     * Root of the system-unlock layout. It is assigned only for COACH_SYSTEM_UNLOCK.
     */
    private ViewGroup systemUnlockCoachGroup;

    /**
     * Views of the main-option coach. They are filled only by initMainOptionCoachGroup, so they
     * stay null for the other coach types.
     */
    private ViewGroup mainOptionCoachGroup;
    private TextView mainGuideTitle;
    /**
     * Detail text that is typed out once the title animation ends. Its type-animation callback
     * marks the main coach as finished.
     */
    private MultiLineTypeWriterView mainGuideDetail;
    private View mainCircle;
    private View mainGuideCircle;
    private View mainGuideLine;

    private void initMainOptionCoachGroup(View view) {
        mainOptionCoachGroup = (ViewGroup) view;

        mainGuideTitle = (TextView) view.findViewById(R.id.main_option_guide_title);
        mainGuideDetail = (MultiLineTypeWriterView) view.findViewById(R.id.main_option_guide_detail);
        mainCircle = mainOptionCoachGroup.findViewById(R.id.coach_main_circle);
        mainGuideCircle = mainOptionCoachGroup.findViewById(R.id.coach_main_guide_circle);
        mainGuideLine = mainOptionCoachGroup.findViewById(R.id.coach_main_guide_line);

        // Every coach view starts hidden, so the animated reveal begins from an empty overlay.
        mainGuideTitle.setVisibility(View.INVISIBLE);
        mainCircle.setVisibility(View.INVISIBLE);
        mainGuideCircle.setVisibility(View.INVISIBLE);
        mainGuideLine.setVisibility(View.INVISIBLE);
        mainGuideDetail.setVisibility(View.INVISIBLE);
    }

    private void startMainCoach() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startMainCircleAnimation();
        } else {
            // In the final state the pulsing circle stays hidden, and only the guide circle, line,
            // title and detail are shown.
            mainCircle.setVisibility(View.INVISIBLE);
            mainGuideCircle.setVisibility(View.VISIBLE);
            mainGuideLine.setVisibility(View.VISIBLE);
            mainGuideTitle.setVisibility(View.VISIBLE);
            mainGuideDetail.setVisibility(View.VISIBLE);

            coachFinished = true;
        }
    }

    /**
     * Starts the circle and the guide circle together, not one after the other. The circle keeps
     * its end state through fillAfter, and the chain goes on through the guide circle's listener.
     */
    private void startMainCircleAnimation() {
        Animation ani = createMainCircleAnimation();
        ani.setFillAfter(true);
        mainCircle.startAnimation(ani);

        startMainGuideCircleAnimation();
    }

    /**
     * No fillAfter is set here. Instead the listener sets the view VISIBLE when the animation
     * ends, so the guide circle stays on screen in its resting state before the line starts.
     */
    private void startMainGuideCircleAnimation() {
        Animation ani = createMainGuideCircleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainGuideCircle.setVisibility(View.VISIBLE);
                startMainGuideLineAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainGuideCircle.startAnimation(ani);
    }

    /**
     * Second link of the main chain. The line is made VISIBLE when its animation ends, and then
     * the title animation starts.
     */
    private void startMainGuideLineAnimation() {
        Animation ani = createGuideLineDownAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainGuideLine.setVisibility(View.VISIBLE);
                startMainGuideTextAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainGuideLine.startAnimation(ani);
    }

    /**
     * Last animated link of the main chain. coachFinished is set by the typewriter callback, not
     * at the end of the title animation, so taps are ignored until the detail text has been typed
     * out.
     */
    private void startMainGuideTextAnimation() {
        Animation ani = createGuideTitleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainGuideTitle.setVisibility(View.VISIBLE);
                // The listener is set before startTypeAnimation, so that run's afterAnimationEnd
                // reaches this fragment.
                mainGuideDetail.setTypeAnimationListener(new MultiLineTypeWriterView.TypeAnimationListener() {
                    @Override
                    public void beforeAnimationStart() {

                    }

                    @Override
                    public void afterAnimationEnd() {
                        coachFinished = true;
                    }
                });
                mainGuideDetail.startTypeAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainGuideTitle.startAnimation(ani);
    }


    /**
     * Views of the theme-shop coach, filled only by initThemeshopCoachGroup.
     */
    private ViewGroup themeshopCoachGroup;
    private TextView themeshopGuideTitle;
    private View themeshopCircle;
    private View themeshopGuideCircle;
    private View themeshopGuideLine;

    private void initThemeshopCoachGroup(View view) {
        themeshopCoachGroup = (ViewGroup) view;

        themeshopGuideTitle = (TextView) view.findViewById(R.id.themeshop_guide_title);
        themeshopCircle = themeshopCoachGroup.findViewById(R.id.coach_themeshop_circle);
        themeshopGuideCircle = themeshopCoachGroup.findViewById(R.id.coach_themeshop_guide_circle);
        themeshopGuideLine = themeshopCoachGroup.findViewById(R.id.coach_themeshop_guide_line);
        themeshopGuideTitle.setVisibility(View.INVISIBLE);
        themeshopCircle.setVisibility(View.INVISIBLE);
        themeshopGuideCircle.setVisibility(View.INVISIBLE);
        themeshopGuideLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Same pattern as the main coach, with no detail text. Below Honeycomb the circle stays hidden
     * and the rest is shown at once.
     */
    private void startThemeshopCoach() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startThemeshopCircleAnimation();
        } else {
            themeshopCircle.setVisibility(View.INVISIBLE);
            themeshopGuideCircle.setVisibility(View.VISIBLE);
            themeshopGuideLine.setVisibility(View.VISIBLE);
            themeshopGuideTitle.setVisibility(View.VISIBLE);

            coachFinished = true;
        }
    }

    /**
     * Uses the generic circle animations, not the main-specific ones. As in the main coach, the
     * circle and guide circle start together.
     */
    private void startThemeshopCircleAnimation() {
        Animation ani = createCircleAnimation();
        ani.setFillAfter(true);
        themeshopCircle.startAnimation(ani);

        startThemeshopGuideCircleAnimation();
    }

    /**
     * The guide circle is made VISIBLE at the end of its animation and then triggers the downward
     * line.
     */
    private void startThemeshopGuideCircleAnimation() {
        Animation ani = createGuideCircleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeshopGuideCircle.setVisibility(View.VISIBLE);
                startThemeshopGuideLineAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        themeshopGuideCircle.startAnimation(ani);
    }

    private void startThemeshopGuideLineAnimation() {
        Animation ani = createGuideLineDownAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeshopGuideLine.setVisibility(View.VISIBLE);
                startThemeshopGuideTextAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
        themeshopGuideLine.startAnimation(ani);
    }

    /**
     * Final step of the theme-shop chain. coachFinished is set when the title animation ends, so a
     * tap after that opens the theme-option coach through closeCoachFragment.
     */
    private void startThemeshopGuideTextAnimation() {
        Animation ani = createGuideTitleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeshopGuideTitle.setVisibility(View.VISIBLE);

                coachFinished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
        themeshopGuideTitle.startAnimation(ani);
    }


    /**
     * Views of the theme-option coach: three circle, guide-circle and guide-line triples
     * (wallpaper, widget and shortcut) plus a shared title and typed detail.
     */
    private ViewGroup themeCoachGroup;
    private TextView themeGuideTitle;
    private MultiLineTypeWriterView themeGuideDetail;
    private View themeWallpaperCircle;
    private View themeWallpaperGuideCircle;
    private View themeWallpaperGuideLine;
    private View themeWidgetCircle;
    private View themeWidgetGuideCircle;
    private View themeWidgetGuideLine;
    private View themeShortcutCircle;
    private View themeShortcutGuideCircle;
    private View themeShortcutGuideLine;

    private void initThemeOptionCoachGroup(View view) {
        themeCoachGroup = (ViewGroup) view;

        themeGuideTitle = (TextView) view.findViewById(R.id.theme_guide_title);
        themeGuideDetail = (MultiLineTypeWriterView) view.findViewById(R.id.theme_guide_detail);
        themeWallpaperCircle = themeCoachGroup.findViewById(R.id.coach_theme_circle_wallpaper);
        themeWallpaperGuideCircle = themeCoachGroup.findViewById(R.id.coach_theme_guide_circle_wallpaper);
        themeWallpaperGuideLine = themeCoachGroup.findViewById(R.id.coach_theme_guide_line_wallpaper);
        themeWidgetCircle = themeCoachGroup.findViewById(R.id.coach_theme_circle_widget);
        themeWidgetGuideCircle = themeCoachGroup.findViewById(R.id.coach_theme_guide_circle_widget);
        themeWidgetGuideLine = themeCoachGroup.findViewById(R.id.coach_theme_guide_line_widget);
        themeShortcutCircle = themeCoachGroup.findViewById(R.id.coach_theme_circle_shortcut);
        themeShortcutGuideCircle = themeCoachGroup.findViewById(R.id.coach_theme_guide_circle_shortcut);
        themeShortcutGuideLine = themeCoachGroup.findViewById(R.id.coach_theme_guide_line_shortcut);

        themeGuideTitle.setVisibility(View.INVISIBLE);
        themeWallpaperCircle.setVisibility(View.INVISIBLE);
        themeWallpaperGuideCircle.setVisibility(View.INVISIBLE);
        themeWallpaperGuideLine.setVisibility(View.INVISIBLE);
        themeWidgetCircle.setVisibility(View.INVISIBLE);
        themeWidgetGuideCircle.setVisibility(View.INVISIBLE);
        themeWidgetGuideLine.setVisibility(View.INVISIBLE);
        themeShortcutCircle.setVisibility(View.INVISIBLE);
        themeShortcutGuideCircle.setVisibility(View.INVISIBLE);
        themeShortcutGuideLine.setVisibility(View.INVISIBLE);
        themeGuideDetail.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the three triples staggered by 0, 200 and 400 ms. The two delayed steps go through
     * handler, so onDestroyView can cancel them if the view is torn down before they run.
     */
    private void startThemeCoach() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The wallpaper triple runs at once. The widget and shortcut triples follow 200 ms and
            // 400 ms later.
            startThemeWallpaperCircleAnimation();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startThemeWidgetCircleAnimation();
                }
            }, 200);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startThemeShortcutCircleAnimation();
                }
            }, 400);
        } else {
            // Below Honeycomb every circle stays hidden, and every guide circle, line, title and
            // detail is shown at once.
            themeWallpaperCircle.setVisibility(View.INVISIBLE);
            themeWallpaperGuideCircle.setVisibility(View.VISIBLE);
            themeWallpaperGuideLine.setVisibility(View.VISIBLE);
            themeWidgetCircle.setVisibility(View.INVISIBLE);
            themeWidgetGuideCircle.setVisibility(View.VISIBLE);
            themeWidgetGuideLine.setVisibility(View.VISIBLE);
            themeShortcutCircle.setVisibility(View.INVISIBLE);
            themeShortcutGuideCircle.setVisibility(View.VISIBLE);
            themeShortcutGuideLine.setVisibility(View.VISIBLE);
            themeGuideTitle.setVisibility(View.VISIBLE);
            themeGuideDetail.setVisibility(View.VISIBLE);

            coachFinished = true;
        }
    }

    /* wallpaper */
    private void startThemeWallpaperCircleAnimation() {
        Animation ani = createCircleAnimation();
        ani.setFillAfter(true);
        themeWallpaperCircle.startAnimation(ani);

        startThemeWallpaperGuideCircleAnimation();
    }

    /**
     * The guide circle is made VISIBLE when its animation ends, and then the upward guide line
     * starts.
     */
    private void startThemeWallpaperGuideCircleAnimation() {
        Animation ani = createGuideCircleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeWallpaperGuideCircle.setVisibility(View.VISIBLE);
                startThemeWallpaperGuideLineAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        themeWallpaperGuideCircle.startAnimation(ani);
    }

    /**
     * The line is made VISIBLE before the animation starts and no listener is attached, so the
     * wallpaper branch ends here.
     */
    private void startThemeWallpaperGuideLineAnimation() {
        Animation ani = createGuideLineUpAnimation();
        themeWallpaperGuideLine.setVisibility(View.VISIBLE);
        themeWallpaperGuideLine.startAnimation(ani);
    }

    /* widget */

    private void startThemeWidgetCircleAnimation() {
        Animation ani = createCircleAnimation();
        ani.setFillAfter(true);
        themeWidgetCircle.startAnimation(ani);

        startThemeWidgetGuideCircleAnimation();
    }

    /**
     * Same as the wallpaper guide circle: it is made VISIBLE when its animation ends, and then the
     * widget's upward line starts.
     */
    private void startThemeWidgetGuideCircleAnimation() {
        Animation ani = createGuideCircleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeWidgetGuideCircle.setVisibility(View.VISIBLE);
                startThemeWidgetGuideLineAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        themeWidgetGuideCircle.startAnimation(ani);
    }

    /**
     * Like the wallpaper line, this branch ends here and has no listener.
     */
    private void startThemeWidgetGuideLineAnimation() {
        Animation ani = createGuideLineUpAnimation();
        themeWidgetGuideLine.setVisibility(View.VISIBLE);
        themeWidgetGuideLine.startAnimation(ani);
    }

    /* shortcut */

    private void startThemeShortcutCircleAnimation() {
        Animation ani = createCircleAnimation();
        ani.setFillAfter(true);
        themeShortcutCircle.startAnimation(ani);

        startThemeShortcutGuideCircleAnimation();
    }

    /**
     * Last of the three branches. Its line's listener starts the title, so the text waits for the
     * branch that started 400 ms after the first.
     */
    private void startThemeShortcutGuideCircleAnimation() {
        Animation ani = createGuideCircleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeShortcutGuideCircle.setVisibility(View.VISIBLE);
                startThemeShortcutGuideLineAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        themeShortcutGuideCircle.startAnimation(ani);
    }

    /**
     * Unlike the other two lines, this one stays INVISIBLE while it animates and is made VISIBLE
     * in onAnimationEnd, which then starts the shared title step. All three branches load the same
     * animation resources and this branch starts last, so the title begins after the other two
     * branches have played their animations.
     */
    private void startThemeShortcutGuideLineAnimation() {
        Animation ani = createGuideLineUpAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeShortcutGuideLine.setVisibility(View.VISIBLE);
                startThemeGuideTextAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
        themeShortcutGuideLine.startAnimation(ani);
    }

    /**
     * Final step of the theme-option coach. As in the main coach, coachFinished is set only when
     * the detail text finishes typing, and a later tap then closes the fragment.
     */
    private void startThemeGuideTextAnimation() {
        Animation ani = createGuideTitleAnimation();
        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                themeGuideTitle.setVisibility(View.VISIBLE);

                themeGuideDetail.setTypeAnimationListener(new MultiLineTypeWriterView.TypeAnimationListener() {
                    @Override
                    public void beforeAnimationStart() {

                    }

                    @Override
                    public void afterAnimationEnd() {
                        coachFinished = true;
                    }
                });

                themeGuideDetail.startTypeAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        themeGuideTitle.startAnimation(ani);
    }


    /**
     * Each factory below loads a new Animation from its resource on every call. Listeners and
     * fillAfter set by one step therefore never leak into another step or another view.
     */
    private Animation createSystemUnlockGuideRectAnim() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_guide_rect);
    }

    private Animation createMainCircleAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_main_circle);
    }

    private Animation createMainGuideCircleAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_main_guide_circle);
    }

    private Animation createCircleAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_circle);
    }

    private Animation createGuideCircleAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_guide_circle);
    }

    /**
     * The up and down line animations are separate resources. The theme-option guide lines use the
     * upward one, and the main, theme-shop and system-unlock lines use the downward one.
     */
    private Animation createGuideLineUpAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_guide_line_up);
    }

    private Animation createGuideLineDownAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_guide_line_down);
    }

    private Animation createGuideTitleAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.coach_guide_title);
    }

    public CoachType getCoachType() {
        return coachType;
    }

    /**
     * Target area used to size and place coach_target in the system-unlock layout. It is saved and
     * restored together with coachType.
     */
    private Rect coachTargetRect;

    /**
     * Returns the stored Rect instance itself, so changes the caller makes to it also change this
     * fragment's target.
     */
    public Rect getCoachTargetRect() {
        return coachTargetRect;
    }

    public void setCoachTargetRect(Rect coachTargetRect) {
        this.coachTargetRect = coachTargetRect;
    }
}
