/*
 * Shows a series of typewriter-style titles, or one static title when animation is off. Children
 * from index 1 onward are the animated titles, and the view with id non_ani_title is the static
 * one; init shows one mode and hides the other. startTutorialAnimation resets the layout and posts
 * a runnable. Every 2500 ms that runnable hides the current title and starts typing the next,
 * until the last child is reached.
 */
package com.peldatia.locker.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;

public class TitleChangeLayout extends FrameLayout implements TutorialLayout.Animatable {
    private boolean animatable;
    private View nonAniTitle;
    private int changeDelay = 2500;
    private int aniStartChildIndex = 1;

    Handler handler = new Handler();
    /**
     * Starts at aniStartChildIndex, which holds 1 here only because that field is declared and set
     * above this one.
     */
    private int currentTitleIndex = aniStartChildIndex;
    private Runnable titleChanger = new Runnable() {
        @Override public void run() {
            changeTitle();
            currentTitleIndex++;
            // With four children the runs go from title 1 to 2, then from 2 to 3. After the second
            // run the index is 3, which is not below 3, so the chain stops and the index goes back
            // to 1.
            if (currentTitleIndex < getChildCount() - 1) {
                handler.postDelayed(titleChanger, changeDelay);
            } else {
                currentTitleIndex = aniStartChildIndex;
            }
        }
    };

    public TitleChangeLayout(Context context) {
        super(context);
    }

    public TitleChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleChangeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        animatable = LockerApplication.isAnimatable();
        nonAniTitle = findViewById(R.id.non_ani_title);
        init();
    }

    @Override public void init() {
        if (animatable) {
            // Drops any queued title change before resetting the index that the runnable also
            // uses.
            handler.removeCallbacks(titleChanger);
            int childCount = getChildCount();
            nonAniTitle.setVisibility(View.GONE);
            for (int i = aniStartChildIndex; i < childCount; i++ ) {
                final View child = getChildAt(i);
                if (i==aniStartChildIndex) {
                    child.setVisibility(View.VISIBLE);
                } else {
                    child.setVisibility(View.INVISIBLE);
                }
            }
            currentTitleIndex = aniStartChildIndex;
        } else {
            int childCount = getChildCount();
            nonAniTitle.setVisibility(View.VISIBLE);
            for (int i = aniStartChildIndex; i < childCount; i++ ) {
                getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    @Override public void startTutorialAnimation(long offsetMilli) {
        init();
        if (animatable) {
            handler.postDelayed(titleChanger, offsetMilli);
        }
    }

    private void changeTitle() {
        // Keeps index plus one inside the child list so both lookups below return a view; the
        // casts need every child from index 1 on to be a SingleLineTypeWriterView.
        if (currentTitleIndex < aniStartChildIndex || currentTitleIndex >= getChildCount()-1) {
            return;
        }

        final SingleLineTypeWriterView child = (SingleLineTypeWriterView)getChildAt(currentTitleIndex);
        final SingleLineTypeWriterView nextChild = (SingleLineTypeWriterView)getChildAt(currentTitleIndex + 1);
        child.setVisibility(View.INVISIBLE);
        nextChild.startTypeAnimation(null);
    }
}
