/*
 * Keeps one shared offset, handleTop, that drives everything: moveHandle clamps it between 0
 * (open) and the closed top and shifts both children by the change, and onLayout places the handle
 * at it and the content just below. A touch goes down on the handle, drags the pair, then on
 * release animates to an end, after which openDrawer or closeDrawer fixes the opened flag. While
 * moving is set, layout keeps the current offset instead of snapping to an end, and new touches on
 * the handle are ignored. Both children must be found in onFinishInflate before measure, layout or
 * touch, which use them without null checks.
 */
package com.peldatia.locker.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drawer whose content slides up from the bottom edge. The handle (child id in the "handle"
 * attribute) stays visible at the bottom while closed; tapping or dragging it opens or closes the
 * content (child id in the "content" attribute), which then fills the space under the handle.
 */
public class SlidingDrawer extends ViewGroup {

    /**
     * Length of the slide animation in milliseconds.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * Both ids are read as resource references from the custom attributes, with 0 when an
     * attribute is absent.
     */
    private final int handleId;
    private final int contentId;
    /**
     * A release closer than this to the press point counts as a tap rather than a drag.
     */
    private final int touchSlop;

    private View handle;
    private View content;

    private boolean opened;
    /**
     * True while the handle is dragged or animated; layout then keeps the current handle position.
     */
    private boolean moving;
    /**
     * Top of the handle in this view's coordinates: 0 when open, getClosedTop() when closed.
     */
    private int handleTop;
    /**
     * Finger position and handle top at ACTION_DOWN; a drag adds the finger travel since then to
     * downTop.
     */
    private float downY;
    private int downTop;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleId = attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "handle", 0);
        contentId = attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "content", 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
    }

    public View getContent() {
        return content;
    }

    public boolean isOpened() {
        return opened;
    }

    public void animateClose() {
        animateTo(getClosedTop());
    }

    /**
     * Called when the drawer has opened.
     */
    protected void openDrawer() {
        opened = true;
        moveHandle(0);
    }

    /**
     * Called when the drawer has closed; closes it at once when called directly.
     */
    protected void closeDrawer() {
        opened = false;
        moveHandle(getClosedTop());
    }

    /**
     * For example, a height of 800 and a handle 100 tall put the closed top at 700.
     */
    private int getClosedTop() {
        return getHeight() - handle.getHeight();
    }

    /**
     * Both children move by the same difference so the content stays under the handle; from 700, a
     * target of 650 shifts each by -50, and a target of -20 is clamped to 0.
     */
    private void moveHandle(int top) {
        top = Math.max(0, Math.min(top, getClosedTop()));
        handle.offsetTopAndBottom(top - handleTop);
        content.offsetTopAndBottom(top - handleTop);
        handleTop = top;
        invalidate();
    }

    private void animateTo(final int top) {
        moving = true;
        // Setting moving first keeps a layout pass during the animation from resetting handleTop.
        ValueAnimator animator = ValueAnimator.ofInt(handleTop, top).setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveHandle((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                moving = false;
                // A target of 0 means open; any other end closes, and closeDrawer re-snaps to the
                // current closed top.
                if (top == 0) {
                    openDrawer();
                } else {
                    closeDrawer();
                }
            }
        });
        animator.start();
    }

    private boolean isOnHandle(MotionEvent event) {
        Rect hitRect = new Rect();
        handle.getHitRect(hitRect);
        return hitRect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a fresh press on the handle is taken from the children, so touches elsewhere still
        // reach the content.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && !moving && isOnHandle(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!moving && isOnHandle(event)) {
                    moving = true;
                    downY = event.getY();
                    downTop = handleTop;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    // For example, a press with handle top 700 and a finger moved 120 up puts the
                    // handle at 580.
                    moveHandle(downTop + (int) (event.getY() - downY));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    // A tap toggles; a drag settles on the nearer end.
                    boolean open = Math.abs(event.getY() - downY) < touchSlop ? !opened : handleTop < getClosedTop() / 2;
                    // With a closed top of 700, a drag released at 300 opens since 300 is below
                    // 350, while one released at 400 closes.
                    animateTo(open ? 0 : getClosedTop());
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The content is sized exactly to the width and to the height left by the handle, 700 for
        // 800 minus 100.
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - handle.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!moving) {
            // Here b - t is this view's own height, so the closed case equals getClosedTop().
            handleTop = opened ? 0 : b - t - handle.getMeasuredHeight();
        }
        // The handle is centred horizontally.
        int handleLeft = (r - l - handle.getMeasuredWidth()) / 2;
        int handleBottom = handleTop + handle.getMeasuredHeight();
        handle.layout(handleLeft, handleTop, handleLeft + handle.getMeasuredWidth(), handleBottom);
        // The content hangs just below the handle, so when closed it lies past the bottom edge.
        content.layout(0, handleBottom, content.getMeasuredWidth(), handleBottom + content.getMeasuredHeight());
    }
}
