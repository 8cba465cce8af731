/*
 * Implements a lock screen that unlocks when the user drags its controller group to the right, or
 * launches a shortcut when a shortcut icon is pressed and dragged upward. onInterceptTouchEvent
 * records where each gesture starts and resets the drag flags; onTouchEvent then routes the
 * gesture to the horizontal unlock path or the vertical launch path, depending on touchedShortcut.
 * Every move, whether from the finger or from the Scroller in computeScroll, passes through
 * scrollTo, which clamps the offsets and fires the unlock, launch or lock callbacks once a
 * released gesture reaches an end point. dispatchDraw turns the scroll progress into the dim and
 * overlay alpha.
 */
package com.peldatia.locker.widget.unlock.screenslide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.Scroller;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.background.BackgroundLayout;
import com.peldatia.locker.widget.unlock.UnlockLayout;

public class HScrollUnlockLayout extends UnlockLayout {

    /**
     * Fling speed threshold in pixels per second, because velocity is computed with a units value
     * of 1000.
     */
    private static final int SNAP_VELOCITY = 1000;
    /**
     * Duration in milliseconds of a slide across the full width or height; shorter slides get a
     * proportional share.
     */
    private static final int DURATION_SLIDE = 500;
    protected ViewGroup controllerGroup;
    /**
     * False while a finger is dragging and true once it is released or a forced action starts;
     * scrollTo uses it to choose between entering the transition states and completing them.
     */
    protected boolean actionFinish = true;
    protected BackgroundLayout background;
    protected ViewGroup secureInput;
    protected ViewGroup shortcutGroup;
    private LayoutInflater layoutInflater;
    private Scroller scroller;
    private VelocityTracker velocityTracker;

    private int width;
    private int height;

    /**
     * Finger position from the previous event; each move scrolls by the difference from it.
     */
    private PointF lastPoint;
    /**
     * A horizontal fling only counts once the content has moved more than this many pixels (50dp).
     */
    private int flingDistanceMin;
    private ViewGroup contentsGroup;
    private boolean securityOverlay = false;
    private boolean animating = false;
    /**
     * Once set during an animation, this stays set and drops the gesture's events until a new
     * ACTION_DOWN arrives after the animation has ended.
     */
    private boolean touchLocked = false;
    /**
     * The shortcut icon under the current touch; when it is non-null, drags scroll vertically
     * instead of horizontally.
     */
    private View touchedShortcut;

    /**
     * Progress from 0 (locked) to 1 (unlocked or launched), computed in dispatchDraw and reused by
     * onPreDrawChild for the overlay alpha.
     */
    private float alphaRatio;

    /**
     * Set for programmatic lock or unlock; it makes scrollTo skip calls that would not move
     * anything, and it lets dispatchDraw fade the background.
     */
    private boolean forcedAction = false;


    public HScrollUnlockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public HScrollUnlockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null)
            securityOverlay = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "security_overlay", false);
        flingDistanceMin = DisplayUtils.dpToPx(getContext(), 50);
        scroller = new Scroller(context);
        lastPoint = new PointF();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored before super so the unlock targets (-width, height) are current during the next
        // layout and draw.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        controllerGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_controller));
        controllerGroup.setVisibility(View.VISIBLE);

        if (dimmDrawable != null) {
            // Starts fully transparent because the view starts at the lock position, where
            // alphaRatio is 0.
            dimmDrawable.setAlpha(0);
            controllerGroup.setBackgroundDrawable(dimmDrawable);
        }

        contentsGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_contents_group));

        background = (BackgroundLayout) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_background));
        // The secure input view is optional; when it is absent, secureInput stays null and every
        // secure-input step is skipped.
        View secureInput = findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_security));
        if (secureInput != null) {
            this.secureInput = (ViewGroup) secureInput;
        }

        shortcutGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_shortcut_group));
    }

    @Override
    public void setForegroundOffset(int offsetTop, int offsetBottom) {
        super.setForegroundOffset(offsetTop, offsetBottom);
        // Only top and bottom padding is applied, so horizontal sliding keeps the full width.
        controllerGroup.setPadding(0, offsetTop, 0, offsetBottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Placed at the origin at its measured size; the slide comes from scrolling its content,
        // not from moving it.
        controllerGroup.layout(0, 0, controllerGroup.getMeasuredWidth(), controllerGroup.getMeasuredHeight());
        layoutSecureInput();
    }

    /**
     * Unless securityOverlay is set, the secure input is placed one full height below its parent's
     * origin for a shortcut drag, or one full width to its left otherwise, matching the direction
     * the content will scroll. onInterceptTouchEvent and doLock call requestLayout so this
     * placement is refreshed.
     */
    private void layoutSecureInput() {
        if (secureInput != null && !securityOverlay) {
            if (touchedShortcut != null) {
                secureInput.layout(0, secureInput.getMeasuredHeight(), secureInput.getMeasuredWidth(), secureInput.getMeasuredHeight() * 2);
            } else {
                secureInput.layout(-secureInput.getMeasuredWidth(), 0, 0, secureInput.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (dimmDrawable == null)
            super.dispatchDraw(canvas);
        else {
            if (touchedShortcut == null) {
                float scrollXAmount = Math.abs(getCurrentScrollX() - getLockScrollX());
                // Fraction of the horizontal travel done; for example, with a width of 1080 and a
                // scrollX of -540 the ratio is 0.5, which gives a dim alpha of 127.
                alphaRatio = scrollXAmount / Math.abs(getUnlockScrollX() - getLockScrollX());
            } else {
                float scrollYAmount = Math.abs(getCurrentScrollY() - getLockScrollY());
                alphaRatio = scrollYAmount / Math.abs(getUnlockScrollY() - getLockScrollY());
            }

            int controllerGroupBgAlpha = (int) (255 * alphaRatio);
            dimmDrawable.setAlpha(controllerGroupBgAlpha);
            // The background only fades as the content moves when a secure input is showing or the
            // move was forced.
            if (forcedAction || isSecureMode()) {
                background.setOriginalAlpha(1 - alphaRatio);
            }
            super.dispatchDraw(canvas);
        }
    }

    private boolean isSecureMode() {
        return secureInput != null && secureInput.getVisibility() == View.VISIBLE && secureInput.getChildCount() != 0;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

        boolean preDrawed = onPreDrawChild(canvas, child, drawingTime);

        // Any layer saved by onPreDrawChild must be restored after the child draws, or the canvas
        // save stack would stay unbalanced.
        boolean result = super.drawChild(canvas, child, drawingTime);

        if (preDrawed) {
            canvas.restore();
        }
        return result;
    }

    /**
     * security securityOverlay 적용을 위해 preDraw 할 때 canvas 를 변경
     */
    protected boolean onPreDrawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = false;
        if (child == secureInput) {
            if (securityOverlay) {
                int alpha = (int) (255 * alphaRatio);
                // Draws the secure input into an offscreen layer at the current progress alpha, so
                // it fades in as the content slides away.
                canvas.saveLayerAlpha(null, alpha, Canvas.ALL_SAVE_FLAG);

                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            // Created lazily for each gesture and recycled on ACTION_UP, so each gesture measures
            // only its own movement.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        if (touchedShortcut != null) {
            // The shortcut path ignores touchLocked, so a shortcut drag is processed even while an
            // animation runs.
            return handleShortcutLaunch(event);
        }

        if (animating) {
            touchLocked = true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchLocked = false;
        }

        if (!touchLocked) {
            return handleUnlock(event);
        }

        return true;
    }

    private boolean handleShortcutLaunch(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                actionFinish = false;
                // Dragging the finger upward gives a positive dy, which raises scrollY toward
                // getUnlockScrollY (the height).
                int dy = (int) (lastPoint.y - currentY);

                scrollBy(0, dy);
                invalidate();

                lastPoint.set(currentX, currentY);

                break;
            case MotionEvent.ACTION_UP:
                actionFinish = true;

                velocityTracker.computeCurrentVelocity(1000);
                int yVelocity = (int) velocityTracker.getYVelocity();

                int currentScroll = controllerGroup.getScrollY();

                // A fast upward fling (negative Y velocity) launches and a fast downward one
                // locks; otherwise the position decides, and past a quarter of the height
                // launches. For example, with a height of 1920, a scrollY above 480 launches.
                if (yVelocity < -SNAP_VELOCITY) {
                    animateUnlockWithLaunch();
                } else if (yVelocity > SNAP_VELOCITY) {
                    animateLockFromLaunch();
                } else if (currentScroll > controllerGroup.getHeight() / 4) {
                    animateUnlockWithLaunch();
                } else {
                    animateLockFromLaunch();
                }

                velocityTracker.recycle();
                velocityTracker = null;

                break;
            default:
                break;
        }
        return true;
    }

    private boolean handleUnlock(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                actionFinish = false;
                // Dragging right gives a negative dx, which lowers scrollX toward getUnlockScrollX
                // (-width).
                int dx = (int) (lastPoint.x - currentX);
                scrollBy(dx, 0);
                invalidate();

                lastPoint.set(currentX, currentY);

                break;
            case MotionEvent.ACTION_DOWN:

                // Returning true for ACTION_DOWN claims the gesture, so the following move and up
                // events reach this view.
                return true;
            case MotionEvent.ACTION_UP:
                actionFinish = true;

                velocityTracker.computeCurrentVelocity(1000);
                int xVelocity = (int) velocityTracker.getXVelocity();

                int currentScrollX = getCurrentScrollX();
                // A rightward fling unlocks and a leftward one locks, but only past
                // flingDistanceMin. Otherwise the content unlocks once it is more than a third of
                // the way across. For example, with a width of 1080 the threshold is -360, so a
                // scrollX of -400 unlocks.
                if (xVelocity > SNAP_VELOCITY && flingDistanceMin < Math.abs(currentScrollX)) {
                    animateUnlock();
                } else if (xVelocity < -SNAP_VELOCITY && flingDistanceMin < Math.abs(currentScrollX)) {
                    animateLock();
                } else if (currentScrollX < ((getUnlockScrollX() - getLockScrollX()) / 3)) {
                    animateUnlock();
                } else {
                    animateLock();
                }

                velocityTracker.recycle();
                velocityTracker = null;

                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void addLaunchIcon(int index, Drawable iconDrawable) {
        // An icon is only added while the group is empty, so this method never puts more than one
        // icon in it.
        if (shortcutGroup != null && shortcutGroup.getChildCount() == 0) {
            int iconLayoutId = getContext().getResources().getIdentifier("simple_icon", "layout", getContext().getPackageName());
            ImageView iconView = (ImageView) layoutInflater.inflate(iconLayoutId, this, false);
            iconView.setImageDrawable(iconDrawable);
            iconView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The listener only tracks which icon is pressed and returns false, so the
                    // touch still reaches this layout's onTouchEvent, which then takes the
                    // vertical path.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchedShortcut = v;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        touchedShortcut = null;
                    }
                    return false;
                }
            });
            shortcutGroup.addView(iconView);
        }
    }

    @Override
    public void clearLaunchIcons() {
        if (shortcutGroup != null) {
            shortcutGroup.removeAllViews();
        }
    }

    private void animateUnlockWithLaunch() {
        smoothScrollToVertically(getUnlockScrollY());
    }

    private void animateLockFromLaunch() {
        smoothScrollToVertically(getLockScrollY());
    }

    private void animateLock() {
        smoothScrollToHorizontally(getLockScrollX());
    }

    private void animateUnlock() {
        smoothScrollToHorizontally(getUnlockScrollX());
    }

    /**
     * doStartUnlocking runs before the scroll starts, so scrollTo sees an unlocking state and can
     * complete the launch when y reaches the height.
     */
    private void forceUnlockWithLaunch() {
        doStartUnlocking();
        actionFinish = true;
        smoothScrollToVertically(getUnlockScrollY());
    }

    private void forceLockFromLaunch() {
        // Same sequence as forceLock, but it slides back vertically from a shortcut drag.
        forcedAction = true;
        doStartLocking();
        actionFinish = true;
        smoothScrollToVertically(getLockScrollY());
    }

    @Override
    public void forceLock() {
        // forcedAction and actionFinish are set before scrolling, so each animated step goes
        // straight to the completion checks in scrollTo, and reaching (0, 0) calls doLock.
        forcedAction = true;
        doStartLocking();
        actionFinish = true;
        smoothScrollToHorizontally(getLockScrollX());
    }

    @Override
    public void setContentLayoutAnimation(LayoutAnimationController layoutAnim) {
        if (controllerGroup.getLayoutAnimation() == null) {
            controllerGroup.setLayoutAnimation(layoutAnim);
        }
    }

    @Override
    public void forceUnlock() {
        forcedAction = true;
        doStartUnlocking();
        actionFinish = true;
        smoothScrollToHorizontally(getUnlockScrollX());
    }

    @Override
    public View getSecureInput() {
        return secureInput;
    }

    private void smoothScrollToVertically(int scrollY) {
        int currentScrollY = getCurrentScrollY();
        int amountY = scrollY - currentScrollY;
        // The duration scales with the distance left; for example, 540 of a 1920-pixel height
        // gives 500 * 540 / 1920, about 140ms.
        int duration = (int) (DURATION_SLIDE * Math.abs((double) amountY / getUnlockScrollY()));
        duration = fastAnimationEnabled ? 1 : duration;
        // Any running animation is stopped first, so the new one starts from the current offset
        // rather than jumping from a stale position.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        scroller.startScroll(0, currentScrollY, 0, amountY, duration);
        invalidate();
    }

    private void smoothScrollToHorizontally(int scrollX) {
        int currentScrollX = getCurrentScrollX();
        int amountX = scrollX - currentScrollX;
        // For example, with a width of 1080, going from -540 back to 0 takes 500 * 540 / 1080 =
        // 250ms; fast animation shortens this to 1ms.
        int duration = (int) (DURATION_SLIDE * Math.abs((double) (amountX) / getUnlockScrollX()));
        duration = fastAnimationEnabled ? 1 : duration;
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        scroller.startScroll(currentScrollX, 0, amountX, 0, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called each frame while the Scroller runs; it feeds the interpolated position through
        // scrollTo, so animated moves get the same clamping and completion checks as drags.
        if (scroller.computeScrollOffset()) {
            animating = true;
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else {
            animating = false;
        }
    }

    @Override
    public void reset() {
        // Returns vertically if a shortcut drag was in progress, or horizontally otherwise.
        if (touchedShortcut == null) {
            forceLock();
        } else {
            forceLockFromLaunch();
        }
    }

    /**
     * Works from the controller group's scroll, not this view's own, since that is the group that
     * actually moves.
     */
    @Override
    public void scrollBy(int x, int y) {
        int currentScrollX = getCurrentScrollX();
        int targetScrollX = (currentScrollX + x);

        int currentScrollY = getCurrentScrollY();
        int targetScrollY = (currentScrollY + y);

        scrollTo(targetScrollX, targetScrollY);
    }

    @Override
    public void scrollTo(int x, int y) {
        // X is clamped to [-width, 0] and Y to [0, height]; the locked end is the upper bound for
        // X but the lower bound for Y.
        if (x > getLockScrollX()) {
            x = getLockScrollX();
        } else if (x < getUnlockScrollX()) {
            x = getUnlockScrollX();
        }
        if (y < getLockScrollY()) {
            y = getLockScrollY();
        } else if (y > getUnlockScrollY()) {
            y = getUnlockScrollY();
        }
        if (forcedAction && x == getCurrentScrollX() && y == getCurrentScrollY()) {
            return;
        }

        // During a drag, the first movement moves a locked view into the unlocking state and an
        // unlocked view into the locking state.
        if (!actionFinish) {
            if (isLockedState())
                doStartUnlocking();

            if (isUnlockedState())
                doStartLocking();
        }

        controllerGroup.scrollTo(x, y);

        // After release, reaching an end completes the action. Stopping the Scroller first
        // prevents later frames from firing the same callback again.
        if (actionFinish) {
            if ((isUnlockingState() || isLockingState()) && touchedShortcut == null && x == getUnlockScrollX()) {
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                doUnlock();
            } else if (((isUnlockingState()) || isLockingState()) && touchedShortcut != null && y == getUnlockScrollY()) {
                if (shortcutGroup != null) {
                    if (!scroller.isFinished()) {
                        scroller.forceFinished(true);
                    }
                    // The launched index is the pressed icon's position in shortcutGroup.
                    int iconIndex = shortcutGroup.indexOfChild(touchedShortcut);
                    doLaunchIcon(iconIndex);
                }
            } else if ((isUnlockingState() || isLockingState()) && x == getLockScrollX() && y == 0) {
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                doLock();
            }
        }
    }

    @Override
    protected void doLock() {
        super.doLock();
        // Clearing the shortcut and requesting a layout puts the secure input back at its
        // left-side position for the next gesture.
        touchedShortcut = null;

        requestLayout();
    }

    protected int getUnlockScrollY() {
        return height;
    }

    protected int getLockScrollY() {
        return 0;
    }

    protected int getUnlockScrollX() {
        // Negative, so unlocking scrolls the content to the right by a full width.
        return -width;
    }

    protected int getLockScrollX() {
        return 0;
    }

    protected int getCurrentScrollX() {
        return controllerGroup.getScrollX();
    }

    protected int getCurrentScrollY() {
        return controllerGroup.getScrollY();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only observes the gesture and never intercepts it: on ACTION_DOWN it clears the forced
        // and finished flags and records the start point before children, such as a shortcut icon,
        // see the touch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                forcedAction = false;
                actionFinish = false;
                requestLayout();
                lastPoint.set(ev.getX(), ev.getY());
                break;
            }
            case MotionEvent.ACTION_MOVE:
                return false;
        }
        return false;
    }
}
