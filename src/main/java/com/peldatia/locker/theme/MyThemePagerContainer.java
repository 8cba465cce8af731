/*
 * Disabling child clipping in the constructor lets the pager's pages draw beyond its bounds. After
 * inflation the container registers itself as the pager's page change listener. A scroll-state
 * change sets needsRedraw, and scroll callbacks redraw the container only while the pager is not
 * idle.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a MyThemePager as its first child and lets the side pages draw outside the pager,
 * redrawing while the pages move.
 */
public class MyThemePagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private boolean needsRedraw = false;

    public MyThemePagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child must be a ViewPager, or the cast fails. setOnPageChangeListener replaces
        // any listener set on the pager earlier.
        viewPager = (ViewPager) getChildAt(0);
        viewPager.setOnPageChangeListener(this);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (needsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        needsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }
}
