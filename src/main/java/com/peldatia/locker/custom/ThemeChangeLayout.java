/*
 * Cross-fades the children of a frame layout one after another for a tutorial. init puts the
 * layout in its starting state. startTutorialAnimation resets it and posts a runnable on a
 * handler. Each run fades the current child out and the next one in over 500 ms, then reposts
 * itself 1500 ms later until the last child is showing. The visible-child index is shared by init
 * and the runnable, so init cancels any pending run before resetting that index.
 */
package com.peldatia.locker.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.peldatia.locker.LockerApplication;

public class ThemeChangeLayout extends FrameLayout implements TutorialLayout.Animatable {
    private boolean animatable;
    private Handler handler = new Handler();
    /**
     * Index of the child currently shown; the runnable reads this child and the one at index plus
     * one, so at least two children must exist when it runs.
     */
    private int visibleChildIndex = 0;
    private Runnable themeChanger = new Runnable() {
        @Override public void run() {
            View child1 = getChildAt(visibleChildIndex);
            View child2 = getChildAt(visibleChildIndex + 1);
            hideTheme(0, child1);
            showTheme(0, child2);
            visibleChildIndex++;
            // With three children, the first run fades 0 into 1 and index becomes 1, which is
            // below 2, so it reposts. The second run fades 1 into 2 and index becomes 2, so the
            // chain stops and index returns to 0 while child 2 stays visible.
            if (visibleChildIndex < getChildCount() - 1) {
                handler.postDelayed(themeChanger, 1500);
            } else {
                visibleChildIndex = 0;
            }
        }
    };

    public ThemeChangeLayout(Context context) {
        super(context);
    }

    public ThemeChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeChangeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        animatable = LockerApplication.isAnimatable();
        init();
    }

    @Override public void init() {
        if (animatable) {
            // Cancels any queued step, so a run started by an earlier startTutorialAnimation
            // cannot keep advancing after the reset.
            handler.removeCallbacks(themeChanger);
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.clearAnimation();
                if (i==0) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            visibleChildIndex = 0;
        } else {
            // Without animation only the second child is shown, and nothing cycles.
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++ ) {
                if (i == 1) {
                    getChildAt(i).setVisibility(View.VISIBLE);
                } else {
                    getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override public void startTutorialAnimation(long offsetMilli) {
        init();
        setVisibility(View.VISIBLE);
        if (animatable) {
            // The first cross-fade waits offsetMilli; each later one is scheduled by the runnable
            // itself.
            handler.postDelayed(themeChanger, offsetMilli);
        }
    }

    private void showTheme(long offsetMilli, final View target) {
        final Animation ani = new AlphaAnimation(0, 1);
        ani.setStartOffset(offsetMilli);
        ani.setDuration(500);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            // The view is marked VISIBLE only once the fade-in ends, so its lasting state matches
            // the animation's last frame.
            @Override public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });
        target.startAnimation(ani);
    }

    private void hideTheme(long offsetMilli, final View target) {
        final Animation ani = new AlphaAnimation(1, 0);
        ani.setStartOffset(offsetMilli);
        ani.setDuration(500);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            // The animation has no fillAfter, so the view would return to full opacity when the
            // fade ends; marking it INVISIBLE here keeps it hidden.
            @Override public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.INVISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });
        target.startAnimation(ani);
    }
}
