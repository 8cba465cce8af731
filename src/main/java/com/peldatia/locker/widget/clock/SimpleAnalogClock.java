/*
 * Draws an analog clock: a dial image with hour, minute and optional second hand drawables rotated
 * about the view centre. Drawables and the shadow radius and colour come from custom XML
 * attributes; with a positive radius, each hand gets a blurred ShadowDrawable that is drawn first,
 * shifted by a camera-built matrix. Attaching registers for tick, time and zone broadcasts and, if
 * a second hand exists, starts a thread that refreshes mSec each second and posts invalidates.
 * onTimeChanged recomputes the fractional hour and minute positions and flags bounds for
 * recomputation in onDraw. Background brightness toggles the selected state, which
 * drawableStateChanged pushes into the dial and hands.
 */
package com.peldatia.locker.widget.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.widget.WidgetView;

import java.util.TimeZone;

@SuppressWarnings("ALL")
public class SimpleAnalogClock extends WidgetView {

    private static final String ATTR_NAME_HOUR_HAND = "hand_hour";
    private static final String ATTR_NAME_MIN_HAND = "hand_min";
    private static final String ATTR_NAME_SEC_HAND = "hand_sec";
    private static final String ATTR_NAME_DIAL = "dial";
    private static final String ATTR_NAME_SHADOW_RADIUS = "shadow_radius_dp";
    private static final String ATTR_NAME_SHADOW_COLOR = "shadow_color";

    /**
     * Guards receiver registration and the start of the second-hand thread so that each happens
     * once per attach.
     */
    private boolean mAttached;

    /**
     * Re-created on every attach in the default zone, and replaced with a zone-specific Time when
     * a zone-change broadcast arrives.
     */
    private Time mCalendar;
    private Drawable mHourHand;
    private Drawable mMinHand;
    private Drawable mSecHand;
    private Thread mSecondHandThread;
    private Drawable mDial;
    /**
     * The shadows exist only when mShadowRadius is positive; otherwise they stay null, and
     * boundHand skips null drawables.
     */
    private ShadowDrawable mHourHandShadow;
    private ShadowDrawable mMinHandShadow;
    private ShadowDrawable mSecHandShadow;

    private int mShadowRadius;
    private int mShadowColor;
    /**
     * mMin holds fractional minutes and mHour fractional hours taken from Time.hour (0 to 23);
     * onDraw converts them with value/60*360 and value/12*360. At 15:30, mHour is 15.5, which
     * gives 465 degrees, the same as 105, because rotation wraps.
     */
    private float mMin;
    private float mHour;
    private float mSec;

    /**
     * Set by size changes and by onTimeChanged; onDraw recomputes all bounds once and clears it.
     */
    private boolean mChanged;

    private static final int DISTANCE_SHADOW = 5;
    /**
     * Reused on every draw to avoid allocating a matrix per frame.
     */
    Matrix shadowDropMatrix = new Matrix();
    private int mDialWidth;
    private int mDialHeight;
    private Camera camera;
    /**
     * Created on the constructing thread; broadcasts are delivered through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Becomes true on the first adaptToBackground call while adaptive; until then the theme
     * decides the selected state.
     */
    private boolean bgAdaptationActivated = false;
    private boolean hasBrightBackground = false;

    public SimpleAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();

        mShadowRadius = resolveShadowRadius(context, attrs);
        mShadowColor = resolveShadowColor(res, attrs);

        // Unlike the second hand, the hour hand, minute hand and dial are loaded without checking
        // for a missing attribute, whose default here is 0.
        mHourHand = res.getDrawable(attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_HOUR_HAND, 0));
        initHandDrawable(mHourHand);
        mMinHand = res.getDrawable(attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_MIN_HAND, 0));
        initHandDrawable(mMinHand);

        if (mShadowRadius > 0) {
            // The casts require the hands to be BitmapDrawables whenever shadows are enabled,
            // because each shadow is built from the hand bitmap's alpha.
            mHourHandShadow = new ShadowDrawable(res, (BitmapDrawable) mHourHand, mShadowRadius, mShadowColor);
            mMinHandShadow = new ShadowDrawable(res, (BitmapDrawable) mMinHand, mShadowRadius, mShadowColor);
        }

        int secHandDrawable = attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SEC_HAND, 0);
        if (secHandDrawable != 0) {
            mSecHand = res.getDrawable(secHandDrawable);
        }

        if (mSecHand != null) {
            initHandDrawable(mSecHand);
            if (mShadowRadius > 0) {
                mSecHandShadow = new ShadowDrawable(res, (BitmapDrawable) mSecHand, mShadowRadius, mShadowColor);
            }
        }

        mDial = res.getDrawable(attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_DIAL, 0));
        mCalendar = new Time();


        // The dial's intrinsic size is the preferred size in onMeasure and the reference for
        // scaling in onDraw.
        mDialWidth = mDial.getIntrinsicWidth();
        mDialHeight = mDial.getIntrinsicHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(WidgetView.LAYER_TYPE_SOFTWARE, null);

        camera = new Camera();
    }

    /**
     * The attribute is in dp and defaults to 0, which disables shadows; DisplayUtils converts it
     * to pixels.
     */
    private int resolveShadowRadius(Context context, AttributeSet attrs) {
        int shadowRadiusDp = attrs.getAttributeIntValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SHADOW_RADIUS, 0);
        return DisplayUtils.dpToPx(context, shadowRadiusDp);
    }

    private int resolveShadowColor(Resources resources, AttributeSet attrs) {
        String shadowColorStr = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SHADOW_COLOR);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for an unknown colour.
        return Color.parseColor(shadowColorStr);
    }

    /**
     * Turns on anti-aliasing, dithering and filtering so rotated bitmaps draw smoothly; drawables
     * that are not bitmaps are left unchanged.
     */
    private static void initHandDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.setAntiAlias(true);
            bitmapDrawable.setDither(true);
            bitmapDrawable.setFilterBitmap(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the selected state before the first draw so the dial and hands start in the right
        // variant.
        applyBgAdaptiveDrawable();

        mCalendar = new Time();
        mCalendar.setToNow();
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

            getContext().registerReceiver(mIntentReceiver, filter, null, mHandler);
            if (mSecHand != null) {
                // Seconds come from epoch milliseconds; for example, 1234567 ms gives 1234 s, and
                // 1234 % 60 is 34. postInvalidate is used because this is not the UI thread.
                mSecondHandThread = new Thread() {
                    public void run() {
                        while (!Thread.currentThread().isInterrupted()) {
                            mSec = System.currentTimeMillis() / 1000 % 60;

                            if (mSec > 0) {
                                postInvalidate();
                            }

                            try {
                                synchronized (mSecondHandThread) {
                                    // wait needs the monitor of the thread object, hence the
                                    // synchronized block; an interrupt ends the wait early with
                                    // InterruptedException.
                                    mSecondHandThread.wait(1000);
                                }

                            } catch (InterruptedException e) {
                                // An interrupt from onDetachedFromWindow ends the loop here or at
                                // the loop condition.
                                break;
                            }
                        }
                    }
                };
                mSecondHandThread.start();
            }
        }

        // NOTE: It's safe to do these after registering the receiver since the receiver always runs
        // in the main thread, therefore the receiver can't run before this method returns.

        // Make sure we update to the current time
        onTimeChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            getContext().unregisterReceiver(mIntentReceiver);

            mAttached = false;
            if (mSecondHandThread != null) {
                // Stops the thread; the next attach creates and starts a new one.
                mSecondHandThread.interrupt();
            }
        }
    }

    /**
     * Shrinks the dial's size to fit a bounded spec while keeping its aspect ratio. Example: for a
     * 400x300 dial with at most 200 px of width and 600 px of height, wScale is 0.5 and hScale is
     * 1, so 200x150 is requested before resolveSize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float wScale = 1f;
        float hScale = 1f;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < mDialWidth) {
            wScale = widthSize / (float) mDialWidth;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < mDialHeight) {
            hScale = heightSize / (float) mDialHeight;
        }
        float scale = Math.min(wScale, hScale);
        setMeasuredDimension(
                resolveSize((int) (mDialWidth * scale), widthMeasureSpec),
                resolveSize((int) (mDialHeight * scale), heightMeasureSpec)
        );

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mChanged = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The flag is copied and cleared first, so bounds are recomputed only on the first draw
        // after a change.
        boolean changed = mChanged;
        if (changed) {
            mChanged = false;
        }

        int availableWidth = getRight() - getLeft();
        int availableHeight = getBottom() - getTop();

        final float x = availableWidth / (float) 2;
        final float y = availableHeight / (float) 2;
        final float dialW = mDial.getIntrinsicWidth();
        final float dialH = mDial.getIntrinsicHeight();

        boolean scaled = false;
        // Scales about the centre by the same smaller ratio as onMeasure; a 200x150 area for a
        // 400x300 dial gives 0.5, and the matching restore runs only when scaled is true.
        if (availableWidth < dialW || availableHeight < dialH) {
            scaled = true;
            float scale = Math.min(availableWidth / dialW, availableHeight / dialH);

            canvas.save();
            canvas.scale(scale, scale, x, y);
        }

        if (changed) {
            // The dial is centred on (x, y) at its intrinsic size, and the scaled canvas shrinks
            // it to fit.
            mDial.setBounds((int) (x - dialW / 2), (int) (y - dialH / 2),
                    (int) (dialW / 2 + x), (int) (dialH / 2 + y));
        }
        mDial.draw(canvas);

        if (changed) {
            // Every hand is centred on the dial centre, so each hand image must have its pivot at
            // the image centre.
            boundHand(mHourHand, x, y);
            boundHand(mHourHandShadow, x, y);

            boundHand(mMinHand, x, y);
            boundHand(mMinHandShadow, x, y);

            if (mSecHand != null) {
                boundHand(mSecHand, x, y);
                boundHand(mSecHandShadow, x, y);
            }
        }

        // The camera translation yields a matrix that offsets every shadow from its hand; save and
        // restore leave the camera unchanged for the next frame.
        camera.save();
        camera.translate(DISTANCE_SHADOW, -DISTANCE_SHADOW, 1);
        camera.getMatrix(shadowDropMatrix);
        camera.restore();

        // Shadows are drawn before all hands, so every hand paints over every shadow.
        if (mShadowRadius > 0) {
            if (mSecHand != null) {
                drawShadow(canvas, mSecHandShadow, shadowDropMatrix, mSec / 60.0f * 360.0f, x, y);
            }

            drawShadow(canvas, mMinHandShadow, shadowDropMatrix, mMin / 60.0f * 360.0f, x, y);
            drawShadow(canvas, mHourHandShadow, shadowDropMatrix, mHour / 12.0f * 360.0f, x, y);

        }

        // Hands are drawn hour, minute, then second, which leaves the second hand on top.
        drawHand(canvas, mHourHand, mHour / 12.0f * 360.0f, x, y);
        drawHand(canvas, mMinHand, mMin / 60.0f * 360.0f, x, y);

        if (mSecHand != null) {
            drawHand(canvas, mSecHand, mSec / 60.0f * 360.0f, x, y);
        }

        if (scaled) {
            canvas.restore();
        }

    }

    private void drawHand(Canvas canvas, Drawable hand, float degree, float x, float y) {
        canvas.save();
        canvas.rotate(degree, x, y);
        hand.draw(canvas);
        canvas.restore();
    }

    /**
     * Because the offset is concatenated before the rotation, it is applied after the hand is
     * rotated, so the shadow shifts the same way at every angle.
     */
    private void drawShadow(Canvas canvas, Drawable handShadow, Matrix shadowDropMatrix, float degree, float x, float y) {
        canvas.save();
        canvas.concat(shadowDropMatrix);
        canvas.rotate(degree, x, y);
        handShadow.draw(canvas);
        canvas.restore();
    }

    /**
     * Example: a 20x160 hand centred at (100, 100) gets bounds (90, 20, 110, 180); a shadow, which
     * is larger by twice the radius in each dimension, stays centred on the same point.
     */
    private void boundHand(Drawable hand, float x, float y) {
        if (hand == null) {
            return;
        }

        final float handW = hand.getIntrinsicWidth();
        final float handH = hand.getIntrinsicHeight();
        hand.setBounds((int) (x - handW / 2), (int) (y - handH / 2),
                (int) (handW / 2 + x), (int) (handH / 2 + y));
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Time is rebuilt in the broadcast's zone; for an unknown ID, TimeZone.getTimeZone
            // falls back to GMT.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                String tz = intent.getStringExtra("time-zone");
                mCalendar = new Time(TimeZone.getTimeZone(tz).getID());
            }
            onTimeChanged();
            // The receiver runs on mHandler's thread, so invalidate is called directly.
            invalidate();
        }
    };

    /**
     * Example: at 3:30:45, mMin is 30.75 and mHour is 3.5125, so the hour hand sits partway
     * between 3 and 4.
     */
    private void onTimeChanged() {
        mCalendar.setToNow();
        int hour = mCalendar.hour;
        int minute = mCalendar.minute;
        int second = mCalendar.second;
        mMin = minute + second / 60.0f;
        mHour = hour + mMin / 60.0f;
        mSec = second;
        mChanged = true;

    }

    @Override
    public void adaptToBackground(boolean isBright) {
        if (backgroundAdaptive) {
            this.bgAdaptationActivated = true;
            this.hasBrightBackground = isBright;

            applyBgAdaptiveDrawable();
        }
    }

    /**
     * In adaptive mode the view is selected on a dark background and not selected on a bright one;
     * otherwise the selected state mirrors brightTheme. The selected state picks which state
     * variant the dial and hands show.
     */
    private void applyBgAdaptiveDrawable() {
        if (bgAdaptationActivated && backgroundAdaptive) {
            if (!hasBrightBackground) {
                setSelected(true);
            } else {
                setSelected(false);
            }
        } else {
            setSelected(brightTheme);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The dial and each hand receive the same state set, so all of them switch variant
        // together.
        int[] state = getDrawableState();
        //noinspection deprecation
        mDial.setState(state);
        mHourHand.setState(state);
        mMinHand.setState(state);
        if (mSecHand != null) {
            mSecHand.setState(state);
        }
    }

    /**
     * Builds a bitmap of the source's shape filled with the shadow colour and blurred, padded by
     * the radius on every side; for example, a 20x160 hand with radius 8 gives a 36x176 shadow.
     */
    static class ShadowDrawable extends BitmapDrawable {
        public ShadowDrawable(Resources res, BitmapDrawable sourceBitmapDrawable, int shadowRadius, int shadowColor) {
            super(res, getShadowBitmap(sourceBitmapDrawable.getBitmap(), shadowRadius, shadowColor));

            setAntiAlias(true);
            setDither(true);
            setFilterBitmap(true);
        }

        private static Bitmap getShadowBitmap(Bitmap sourceBmp, int shadowRadius, int shadowColor) {
            Bitmap shadowBmp = Bitmap.createBitmap(sourceBmp.getWidth() + shadowRadius * 2, sourceBmp.getHeight() + shadowRadius * 2, Bitmap.Config.ARGB_8888);
            Canvas shadowCanvas = new Canvas(shadowBmp);

            Paint shadowPaint = new Paint();
            shadowPaint.setAntiAlias(true);
            shadowPaint.setColor(shadowColor);
            BlurMaskFilter blurFilter = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL);
            shadowPaint.setMaskFilter(blurFilter);

            // extractAlpha keeps only the shape, the paint colour fills it, and drawing at
            // (radius, radius) leaves room for the blur to spread.
            shadowCanvas.drawBitmap(sourceBmp.extractAlpha(), shadowRadius, shadowRadius, shadowPaint);
            return shadowBmp;
        }
    }
}
