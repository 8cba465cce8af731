/*
 * Turns a drag anywhere on the lock screen into an unlock gesture and animates the lock and unlock
 * transitions. handleUnlock records each touch position and the straight-line distance from the
 * press point, then invalidates; dispatchDraw reads that shared state to draw a gesture icon that
 * rotates and brightens with distance, plus optional concentric circles. Releasing past
 * mUnlockDistance sets mUnlocked, and the release frames fade the icon step by step before
 * doUnlockIfDrawn unlocks. forceLock and forceUnlock run BackgroundAlphaAnimation on the contents
 * group, cross-fading the background layout against the dimming drawable. Touch handling and
 * drawing are skipped while mIsSecure is set.
 */
package com.peldatia.locker.widget.unlock.screenslide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.Transformation;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.background.BackgroundLayout;
import com.peldatia.locker.widget.unlock.UnlockLayout;

public class ScreenSlideUnlockLayout extends UnlockLayout {
    /**
     * XML namespace for the custom attributes read in setAttributeSet.
     */
    private static final String LOCKER_NAMESPACE = "http://schemas.dodol.com/locker/res/com.peldatia.locker";

    /**
     * 기본동그라미 안쪽 동심원의 투명도 (흰색)
     */
    private int mInlineCircleOpacity;

    /**
     * 기본동그라미 바깥쪽 동심원(외곽선)의 투명도 (흰색)
     */
    private int mOutlineCircleOpacity;

    /**
     * 손가락이 따라옴에따라 커지는 동그라미의 배율 (inline, outline)
     */
    private float mInlineCircleZoom;
    /**
     * Multipliers on the clamped drag distance before mStartDrawCircleDistance is subtracted to
     * give a circle radius.
     */
    private float mOutlineCircleZoom;

    /**
     * 기본동그라미 안쪽 동심원의 stroke 두께
     */
    private float mInlineCircleStrokeWidth;

    /**
     * 기본동그라미 바깥쪽 동심원(외곽선)의 stroke 두께
     */
    private float mOutlineCircleStrokeWidth;

    /**
     * 손가락이 slide 될때 아이콘의 opacity ( min:102 max:255 )
     */
    private int mGestureIconMaxOpacity;
    /**
     * Lower bound on icon alpha at press time and while dragging short distances.
     */
    private int mGestureIconMinOpacity;

    /**
     * slide 중 동심원 효과를 그릴지 여부
     */
    private boolean mCircleEffectsEnabled;

    /**
     * controller group의 background 투명도 색상
     */
    private int mControllerGroupBgColor;

    /**
     * Shared icon paint whose alpha carries the fade from one release frame to the next;
     * dispatchDraw reads it back as the previous opacity.
     */
    private Paint mPaint;
    /**
     * Kept from the last move so release frames draw the icon at the same angle; reset to 0 on
     * press.
     */
    private float mDegrees;
    private float mCurrentX, mCurrentY;
    /**
     * Press point of the current gesture; every distance is measured from here.
     */
    private PointF mStartPoint;
    private int mWidth;
    private boolean mUnlocked;
    private Bitmap mGestureIcon;
    /**
     * Pixel drag distance a release must exceed to unlock; circles start appearing at half of it.
     */
    private float mUnlockDistance;
    private float mStartDrawCircleDistance; //시작부터 그려지는 기본원의 크기
    /**
     * Euclidean distance from mStartPoint to the latest touch, updated on move and release.
     */
    private double mDistance;
    /**
     * Raw action of the latest touch; dispatchDraw only draws for DOWN, MOVE and UP, so any other
     * value, such as ACTION_CANCEL, draws no icon.
     */
    private int mLastTouchAction = -1;
    private ViewGroup mContentsGroup;
    private BackgroundLayout mBackgroundLayout;
    private ViewGroup mControllerGroup;
    private ViewGroup mControllerBgGroup;
    private ViewGroup mSecureInput;
    private boolean mIsSecure;
    private boolean mIsGingerBread;

    public ScreenSlideUnlockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ScreenSlideUnlockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        setAttributeSet(attrs);
        // Threshold is 170dp in pixels, so it covers the same physical distance on every screen
        // density.
        mUnlockDistance = DisplayUtils.dpToPx(getContext(), 170);
        mStartDrawCircleDistance = mUnlockDistance / 2;

        mStartPoint = new PointF();
        mPaint = new Paint();
        // The icon is looked up by name in the running app's package, so the drawable must exist
        // there.
        mGestureIcon = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("btn_gesture", "drawable", getContext().getPackageName()));
    }

    private void setAttributeSet(AttributeSet attrs) {

        // Each attribute falls back to the shown default when absent; opacities are 0–255 alpha
        // values.
        mCircleEffectsEnabled = attrs.getAttributeBooleanValue(LOCKER_NAMESPACE, "circleEffectsEnabled", false);
        mInlineCircleOpacity = attrs.getAttributeIntValue(LOCKER_NAMESPACE, "inlineCircleOpacity", 40);
        mOutlineCircleOpacity = attrs.getAttributeIntValue(LOCKER_NAMESPACE, "outlineCircleOpacity", 40);

        mInlineCircleZoom = attrs.getAttributeFloatValue(LOCKER_NAMESPACE, "inlineCircleZoom", 1.3f);
        mOutlineCircleZoom = attrs.getAttributeFloatValue(LOCKER_NAMESPACE, "outlineCircleZoom", 1.8f);

        mInlineCircleStrokeWidth = attrs.getAttributeFloatValue(LOCKER_NAMESPACE, "inlineCircleStrokeWidth", 3f);
        mOutlineCircleStrokeWidth = attrs.getAttributeFloatValue(LOCKER_NAMESPACE, "outlineCircleStrokeWidth", 3f);

        mGestureIconMinOpacity = attrs.getAttributeIntValue(LOCKER_NAMESPACE, "gestureIconMinOpacity", 102);
        mGestureIconMaxOpacity = attrs.getAttributeIntValue(LOCKER_NAMESPACE, "gestureIconMaxOpacity", 255);

        mControllerGroupBgColor = attrs.getAttributeIntValue(LOCKER_NAMESPACE, "controllerGroupBgColor", Color.parseColor("#20000000"));

        // 진저 버전에서는 다른 값을 사용한다.
        mIsGingerBread = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view width sets the rotation rate: dragging one full width turns the icon 360
        // degrees.
        mWidth = w;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mControllerGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_controller));
        mControllerGroup.setVisibility(View.VISIBLE);
        // The dimming drawable starts fully transparent and later fades in or out through
        // BackgroundAlphaAnimation.
        if (dimmDrawable != null) {
            dimmDrawable.setAlpha(0);
            mControllerGroup.setBackgroundDrawable(dimmDrawable);
        }

        mContentsGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_contents_group));
        mControllerBgGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_controller_bg));
        mBackgroundLayout = (BackgroundLayout) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_background));

        // The secure input is optional; when it is absent, isSecureMode stays false and the layout
        // never enters secure mode.
        View secureInput = findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_security));
        if (secureInput != null) {
            mSecureInput = (ViewGroup) secureInput;
        }
    }

    @Override
    public void setForegroundOffset(int offsetTop, int offsetBottom) {
        super.setForegroundOffset(offsetTop, offsetBottom);
        // Only vertical padding is applied, so the controller content clears the top and bottom
        // offsets.
        mControllerGroup.setPadding(0, offsetTop, 0, offsetBottom);
    }

    @Override
    public void setContentLayoutAnimation(LayoutAnimationController layoutAnim) {
        // The first animation set is kept; later calls are ignored once one is present.
        if (mControllerGroup.getLayoutAnimation() == null) {
            mControllerGroup.setLayoutAnimation(layoutAnim);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 보안 관련 셋팅들
        if (mIsSecure == false && isSecureMode()) {
            mIsSecure = isSecureMode();
        } else if (mIsSecure == true && isSecureMode() == false) {
            mIsSecure = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The controller background is tinted only when the secure input exists and has children.
        if (mControllerBgGroup != null && mSecureInput != null && mSecureInput.getChildCount() > 0) {
            mControllerBgGroup.setBackgroundColor(mControllerGroupBgColor);
        }

        // Runs after super.onLayout so the controller group ends up at the origin at its measured
        // size.
        mControllerGroup.layout(0, 0, mControllerGroup.getMeasuredWidth(), mControllerGroup.getMeasuredHeight());
    }

    /**
     * 기본원의 OutlinePaint 값을 구한다.
     * @return
     */
    private Paint getOutlinePaint() {
        Paint outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setAlpha(mOutlineCircleOpacity);
        outlinePaint.setStrokeWidth(mOutlineCircleStrokeWidth);
        return outlinePaint;
    }

    private Paint getInlinePaint() {
        Paint inlinePaint = new Paint();
        inlinePaint.setColor(Color.WHITE);
        inlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        inlinePaint.setAntiAlias(true);
        inlinePaint.setAlpha(mInlineCircleOpacity);
        inlinePaint.setStrokeWidth(mInlineCircleStrokeWidth);
        return inlinePaint;
    }


    /**
     * Rotates about the bitmap centre, then shifts so that centre lands on (dx, dy); the halves
     * use integer division.
     */
    private Matrix rotateMatrix(Bitmap source, float degrees, float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, source.getWidth() / 2, source.getHeight() / 2);
        matrix.postTranslate(dx - source.getWidth() / 2, dy - source.getHeight() / 2);
        return matrix;
    }

    /**
     * Swipe 되는 중 (DragState) 일때 Circle effects를 그린다.
     *
     * @param canvas
     */
    private void drawInCircleEffects(Canvas canvas) {
        if (mCircleEffectsEnabled) {
            float distance = 0;    //그려지는 원은 mUnlockDistance 에 해당하는 사이즈를 넘어갈수 없다.
            // Clamping to mUnlockDistance stops the circles growing once the threshold is passed.
            if (isOverDistance()) {
                distance = mUnlockDistance;
            } else {
                distance = (float) mDistance;
            }

            // With the defaults and distance equal to U = mUnlockDistance, inline radius is 1.3U −
            // 0.5U = 0.8U and outline radius is 1.8U − 0.5U = 1.3U.
            float inlineCircleRadius = (distance * mInlineCircleZoom) - mStartDrawCircleDistance;
            float outlineCircleRadius = (distance * mOutlineCircleZoom) - mStartDrawCircleDistance;

            // The outline radius is capped at the inline circle's largest radius, 0.8U with
            // defaults, so the 1.3U above is cut to 0.8U.
            if (outlineCircleRadius > (mUnlockDistance * mInlineCircleZoom) - mStartDrawCircleDistance) {
                outlineCircleRadius = (mUnlockDistance * mInlineCircleZoom) - mStartDrawCircleDistance;
            }

            // Nothing is drawn until the drag passes half the threshold, which keeps both radii
            // positive with zoom factors above 1.
            if (distance > mStartDrawCircleDistance) {
                Paint outlineCircle = getOutlinePaint();
                // Alpha scales with progress: at 0.75U the default opacity 40 gives 30.
                outlineCircle.setAlpha((int) ((distance / mUnlockDistance) * mOutlineCircleOpacity));
                canvas.drawCircle(mCurrentX, mCurrentY, outlineCircleRadius, outlineCircle);

                Paint inlineCircle = getInlinePaint();
                inlineCircle.setAlpha((int) ((distance / mUnlockDistance) * mInlineCircleOpacity));
                canvas.drawCircle(mCurrentX, mCurrentY, inlineCircleRadius, inlineCircle);
            }
        }
    }

    /***
     * 손을 뗀 뒤 사라지는 안쪽 원을 그린다.
     */
    private void drawOutCircleEffects(Canvas canvas, float beforeOpacity, float afterOpacity) {
        // Circle alpha follows the icon fade; for example, 40 × 225 / 255 gives 35.
        int alphaAfterInlineOpacity = (int) (mInlineCircleOpacity * (afterOpacity / 255));

        float distance;
        if (isOverDistance()) {
            distance = mUnlockDistance;
        } else {
            distance = (float) mDistance;
        }

        float inlineCircleRadius = (distance * mInlineCircleZoom) - mStartDrawCircleDistance;
        float afterRadius;
        if (mCircleEffectsEnabled) {
            // With effects on, the circle shrinks in step with the icon's previous opacity,
            // reaching radius 0 as it reaches 0.
            afterRadius = inlineCircleRadius * (beforeOpacity / 255);
        } else {
            if (mDistance < mStartDrawCircleDistance) {
                // With effects off, the circle grows instead: 1.2 × mStartDrawCircleDistance × (1
                // − before/255), so it starts at 0 and widens as the icon fades.
                afterRadius = (mStartDrawCircleDistance * 1.2f) - (mStartDrawCircleDistance * 1.2f) * (beforeOpacity / 255);
            } else {
                // A longer drag starts at 0.4 × distance when before is 255 and grows to 1.4 ×
                // distance.
                afterRadius = (distance * 1.4f) - distance * (beforeOpacity / 255);
            }
        }
        if (alphaAfterInlineOpacity < 0) {
            alphaAfterInlineOpacity = 0;
        }
        Paint inlineCircle = getInlinePaint();
        inlineCircle.setAlpha(alphaAfterInlineOpacity);

        canvas.drawCircle(mCurrentX, mCurrentY, afterRadius, inlineCircle);
    }

    /**
     * 사용자가 mUnlockDistance 에 해당하는 allowance를 넘어 slide 돌렸다는 것을 리턴해준다.
     *
     * @return
     */
    private boolean isOverDistance() {
        // Strictly greater, so a release at exactly the threshold does not unlock.
        return mUnlockDistance < mDistance;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mIsSecure) {
            if (mLastTouchAction == MotionEvent.ACTION_DOWN) {
                // The icon appears on press only when both coordinates are positive.
                if (mCurrentX > 0 && mCurrentY > 0) {
                    mPaint.setAlpha(mGestureIconMinOpacity);
                    canvas.drawBitmap(mGestureIcon, mCurrentX - mGestureIcon.getWidth() / 2, mCurrentY - mGestureIcon.getHeight() / 2, mPaint);
                    mDegrees = 0;
                }
            } else if (mLastTouchAction == MotionEvent.ACTION_MOVE) {
                //mDistance는 double 이다.

                int iconOpacity;
                if (isOverDistance()) {
                    iconOpacity = mGestureIconMaxOpacity;
                } else {
                    // Alpha rises linearly with distance, reaching 255 at the threshold; at half
                    // the threshold it is 127, which mGestureIconMinOpacity raises to 102 only
                    // when below that floor.
                    iconOpacity = (int) (255 / mUnlockDistance * mDistance);
                    iconOpacity = Math.max(iconOpacity, mGestureIconMinOpacity);
                }

                mPaint.setAlpha(iconOpacity);
                // Rotation is proportional to distance over view width; a drag of half the width
                // gives 180 degrees.
                mDegrees = (float) mDistance * 360 / mWidth;
                Matrix matrix = rotateMatrix(mGestureIcon, mDegrees, mCurrentX, mCurrentY);
                canvas.drawBitmap(mGestureIcon, matrix, mPaint);

                drawInCircleEffects(canvas);
            } else if (mLastTouchAction == MotionEvent.ACTION_UP) {
                //이전 Opacity
                int beforeOpacity = mPaint.getAlpha();
                // Each release frame removes a tenth of the current alpha, at least 30 if
                // unlocking and 5 otherwise; from 255 that gives 225 when unlocking and 230 when
                // not.
                int opacityDecrement = Math.max(beforeOpacity / 10, mUnlocked ? 30 : 5);

                // 진저버전은 더 빠르게 사라지게 한다.
                if (mIsGingerBread) {
                    // API level 10 and below removes a fifth, at least 30 or 10; from 255 that
                    // gives 204.
                    opacityDecrement = Math.max(beforeOpacity / 5, mUnlocked ? 30 : 10);
                }

                int afterOpacity = beforeOpacity - opacityDecrement;
                if (afterOpacity <= 0) {
                    afterOpacity = 0;
                }

                mPaint.setAlpha(afterOpacity);
                Matrix matrix = rotateMatrix(mGestureIcon, mDegrees, mCurrentX, mCurrentY);
                canvas.drawBitmap(mGestureIcon, matrix, mPaint);

                drawOutCircleEffects(canvas, beforeOpacity, afterOpacity);

                // Each frame invalidates until alpha reaches 0; only the final frame triggers the
                // unlock check.
                if (afterOpacity > 0) {
                    invalidate();
                } else {
                    doUnlockIfDrawn();
                }
            }
        }
    }

    /**
     * True only when the secure input exists, is visible, has children and carries a Boolean tag
     * of true; otherwise false.
     */
    private boolean isSecureMode() {
        // 보안 적용을 한다.
        return mSecureInput != null && mSecureInput.getVisibility() == View.VISIBLE && mSecureInput.getChildCount() != 0 && mSecureInput.getTag() != null ? (Boolean) mSecureInput.getTag() : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so children see touches first and this view handles only those they
        // leave.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsSecure) {
            // In secure mode events are still consumed but do not drive the gesture.
            return handleUnlock(event);
        }
        return true;
    }

    private void doUnlockIfDrawn() {
        // The flag is cleared before doUnlock, so a later fade that reaches 0 does not unlock a
        // second time.
        if (mUnlocked) {
            mUnlocked = false;
            doUnlock();
        }
    }

    /**
     * 사용자가 잠금화면을 slide 하는 행동의 이벤트를 감지한다. down => move => up
     * 시작점에서 mUnlockDistance 보다 멀리 떨어져서 손을 떼면 잠금 해제 상태가 된다.
     *
     * @param event
     * @return
     */

    private boolean handleUnlock(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        mCurrentX = touchX;
        mCurrentY = touchY;
        // Stored before the switch so dispatchDraw picks its branch from this event.
        mLastTouchAction = event.getAction();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new press resets the start point and distance, so each gesture is measured on
                // its own.
                mStartPoint.set(touchX, touchY);
                mDistance = 0;
                if (mCurrentX > 0 && mCurrentY > 0) {
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // Straight-line distance, so dragging in any direction counts toward the
                // threshold.
                mDistance = Math.sqrt(Math.pow(Math.abs(mStartPoint.x - touchX), 2) + Math.pow(Math.abs(mStartPoint.y - touchY), 2));
                invalidate();
            }
            break;
            case MotionEvent.ACTION_UP: {
                mDistance = Math.sqrt(Math.pow(Math.abs(mStartPoint.x - touchX), 2) + Math.pow(Math.abs(mStartPoint.y - touchY), 2));
                // Only the release decides unlocking; passing the threshold mid-drag and returning
                // does not unlock.
                if (mUnlockDistance < mDistance) {
                    mUnlocked = true;
                }
                invalidate();
            }
            break;
            default:
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void addLaunchIcon(int index, Drawable iconDrawable) {

    }

    @Override
    public void clearLaunchIcons() {

    }

    @Override
    public void forceLock() {
        Animation anim = new BackgroundAlphaAnimation(0, 1);
        // When the contents are already visible the lock is applied at once; otherwise it fades in
        // over 500 ms.
        anim.setDuration(mContentsGroup.getVisibility() == View.VISIBLE ? 0 : 500);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 잠금 시작
                doStartLocking();
                // Contents are shown at animation start so the fade-in is visible.
                mContentsGroup.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 잠금 성공
                doLock();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mContentsGroup.startAnimation(anim);
    }

    @Override
    public void forceUnlock() {
        Animation anim = new BackgroundAlphaAnimation(1, 0);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 잠금 해제 시작
                doStartUnlocking();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 잠금 해제
                doUnlock();
                // Contents are hidden only after the fade-out finishes and doUnlock has run.
                mContentsGroup.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mContentsGroup.startAnimation(anim);
    }

    @Override
    public View getSecureInput() {
        return mSecureInput;
    }

    @Override
    public void reset() {
        // Resetting re-locks through the same animation path as forceLock.
        forceLock();
    }

    @Override
    protected void doLock() {
        super.doLock();
    }

    /**
     * Drives two views from one animation: fromAlpha of 0 means locking, otherwise unlocking.
     */
    class BackgroundAlphaAnimation extends AlphaAnimation {

        private float fromAlpha;

        public BackgroundAlphaAnimation(float fromAlpha, float toAlpha) {
            super(fromAlpha, toAlpha);
            this.fromAlpha = fromAlpha;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Locking raises the background's original alpha 0→1 while the dimming drawable falls
            // 255→0; the else branch reverses both for unlocking.
            if (this.fromAlpha == 0) {
                mBackgroundLayout.setOriginalAlpha(interpolatedTime);
                if (dimmDrawable != null) {
                    dimmDrawable.setAlpha((int) ((1 - interpolatedTime) * 255));
                }
            } else {
                mBackgroundLayout.setOriginalAlpha(1 - interpolatedTime);
                if (dimmDrawable != null) {
                    dimmDrawable.setAlpha((int) (interpolatedTime * 255));
                }
            }
        }
    }
}
