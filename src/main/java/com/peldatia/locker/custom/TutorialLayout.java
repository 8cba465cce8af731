/*
 * Runs one tutorial step made of a target view, a title and a description, found by id after
 * inflation. startTutorialAnimation first hides all three through init. With animation on, it
 * plays the target and title animations together and starts the description 100 ms later. When the
 * description finishes, it starts the target's own sequence and notifies the listener. With
 * animation off, everything is shown at once and the listener is called straight away. The nested
 * Animatable interface lets targets such as ThemeChangeLayout or TitleChangeLayout be reset and
 * started by this layout.
 */
package com.peldatia.locker.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;

public class TutorialLayout extends LinearLayout {
    private boolean animatable;
    private View tutorialTarget;
    private TextView tutorialTitle;
    private TextView tutorialDescription;
    private Handler handler = new Handler();
    private TutorialAnimationListener tutorialAnimationListener;

    /**
     * Contract for a target with its own sequence: init restores its first frame, and
     * startTutorialAnimation begins the sequence after the given delay in milliseconds.
     */
    public interface Animatable {
        public void init();

        public void startTutorialAnimation(long offsetMilli);
    }

    /**
     * Called once the tutorial text is fully shown, on both the animated and the plain path.
     */
    public interface TutorialAnimationListener {
        public void afterAnimation();
    }

    public TutorialLayout(Context context) {
        super(context);
    }

    public TutorialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tutorialTarget = findViewById(R.id.tutorial_target);
        tutorialTitle = (TextView) findViewById(R.id.tutorial_title);
        tutorialDescription = (TextView) findViewById(R.id.tutorial_description);
        animatable = LockerApplication.isAnimatable();

        init();
    }

    public void init() {
        // Resets the target's own sequence first, so a replayed step starts from its first frame.
        if (tutorialTarget instanceof Animatable) {
            ((Animatable) tutorialTarget).init();
        }

        tutorialTarget.clearAnimation();
        tutorialTitle.clearAnimation();
        tutorialDescription.clearAnimation();

        // All three start INVISIBLE rather than GONE, so they keep their space in the layout while
        // hidden.
        tutorialTarget.setVisibility(View.INVISIBLE);
        tutorialTitle.setVisibility(View.INVISIBLE);
        tutorialDescription.setVisibility(View.INVISIBLE);
    }

    public void startTutorialAnimation() {
        init();
        tutorialTarget.setVisibility(View.VISIBLE);
        if (animatable) {
            // The text and target animations start in the same frame; the description follows on
            // its own delay inside startTextAnimation.
            Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_target);
            tutorialTarget.setVisibility(View.VISIBLE);
            startTextAnimation();
            tutorialTarget.startAnimation(ani);
        } else {
            tutorialTitle.setVisibility(View.VISIBLE);
            tutorialDescription.setVisibility(View.VISIBLE);

            // Offset 0, because on this path no text animation has to finish first.
            if (tutorialTarget instanceof Animatable) {
                ((Animatable) tutorialTarget).startTutorialAnimation(0);
            }

            if (tutorialAnimationListener != null) {
                tutorialAnimationListener.afterAnimation();
            }
        }
    }

    private void startTextAnimation() {
        Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_title);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tutorialTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tutorialTitle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tutorialTitle.startAnimation(ani);

        // The description animation starts 100 ms after the title's, so the two enter one after
        // the other.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_description);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        tutorialDescription.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tutorialDescription.setVisibility(View.VISIBLE);

                        // The target's inner sequence waits until the description has fully
                        // appeared, then starts after 10 ms.
                        if (tutorialTarget instanceof Animatable) {
                            ((Animatable) tutorialTarget).startTutorialAnimation(10);
                        }

                        // The listener fires when the description ends, without waiting for the
                        // target's inner sequence.
                        if (tutorialAnimationListener != null) {
                            tutorialAnimationListener.afterAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                tutorialDescription.startAnimation(ani);
            }
        }, 100);
    }

    public void setTutorialAnimationListener(TutorialAnimationListener tutorialAnimationListener) {
        this.tutorialAnimationListener = tutorialAnimationListener;
    }
}
