/*
 * Draws the time as HH MM SS digit pairs built from vector outlines, morphing each changed digit
 * into its new shape early in every second. Glyph outlines (anchor points and two sets of cubic
 * control points per digit) come from a VectorDigitFont chosen by the font_face attribute. A
 * worker thread maps the wall clock to 50 ms slots and calls postInvalidate in the animation
 * slots. dispatchDraw copies the slot into mFrame, refreshes the digits, builds each interpolated
 * Path with movePath and passes the pairs to the hour, minute and second VectorViews. The worker
 * is started and stopped by window attach, detach and focus changes.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.WidgetLinearLayout;

import roboguice.util.Ln;

public class VectorDigitClock extends WidgetLinearLayout {

    /**
     * Makes the one-time setup in onAttachedToWindow run once per attachment; it also creates
     * calendar, which setToNow needs.
     */
    private boolean attached;
    public static final String IS_SCREEN_ON = "isScreenOn";
    public static final String ACTION_VECTOR_DIGIT_CLOCK = VectorDigitClock.class.getPackage().getName() + ".ACTION_VECTOR_DIGIT_CLOCK";

    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private Path h1Path = new Path();
    private Path h2Path = new Path();
    private Path m1Path = new Path();
    private Path m2Path = new Path();
    private Path s1Path = new Path();
    private Path s2Path = new Path();
    /**
     * This is the slot (0–19) captured at the start of each draw, so every movePath in that draw
     * uses the same frame.
     */
    private int mFrame = 0;

    /**
     * The arrays are indexed [digit][point][x or y]. mPoints needs one more point per digit than
     * the control arrays, because movePath reads coord[i] up to controlPoint1.length.
     */
    float[][][] mPoints;
    float[][][] mControlPoint1;
    float[][][] mControlPoint2;
    /**
     * canvasWidth and canvasHeight are the glyph bounding box in font units. The units digit of
     * each pair is shifted right by canvasWidth.
     */
    float minX, minY, canvasWidth, canvasHeight;

    ImageView viewAmPm;
    VectorView hourView;
    VectorView minView;
    VectorView secView;

    /**
     * These fields hold the digits shown now; the pre fields below hold the digits each morph
     * starts from.
     */
    private int hour1;
    private int hour2;
    private int min1;
    private int min2;
    private int sec1;
    private int sec2;
    private int preHour1;
    private int preHour2;
    private int preMin1;
    private int preMin2;
    private int preSec1;
    private int preSec2;

    private Time calendar;
    private Thread secThread;
    private boolean threadRunning;
    /**
     * The worker thread writes this value and dispatchDraw reads it. It is the current
     * millisecond-of-second divided by 50.
     */
    private int currentFrame;

    public VectorDigitClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        final String fontFace = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "font_face");
        // The font's bounding box sets the canvas size used for offsetting and scaling every path.
        VectorDigitFont vdf = VectorDigitFontFactory.getFontClass(fontFace);
        mPoints = vdf.getMpoints();
        mControlPoint1 = vdf.getMControlPoint1();
        mControlPoint2 = vdf.getMControlPoint2();
        minX = vdf.getMinX();
        minY = vdf.getMinY();
        canvasWidth = vdf.getMaxX() - minX;
        canvasHeight = vdf.getMaxY() - minY;

        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each view is looked up by resource name and may be null, in which case it is skipped in
        // sizing, drawing and recoloring.
        hourView = (VectorView) findViewByName("vector_hour");
        minView = (VectorView) findViewByName("vector_min");
        secView = (VectorView) findViewByName("vector_sec");

        viewAmPm = (ImageView) findViewByName("vector_am_pm");

        setViewSize(hourView);
        setViewSize(minView);
        setViewSize(secView);

    }

    @Override
    public void adaptToBackground(boolean hasBrightBackground) {
        if (backgroundAdaptive) {
            if (hourView != null)
                hourView.adaptToBackground(hasBrightBackground);
            if (minView != null)
                minView.adaptToBackground(hasBrightBackground);
            if (secView != null)
                secView.adaptToBackground(hasBrightBackground);
            // The am/pm image shows the background state through its selected flag, and only while
            // it is visible.
            if (viewAmPm != null && viewAmPm.getVisibility() == View.VISIBLE) {
                viewAmPm.setSelected(!hasBrightBackground);
            }
            invalidate();
        }
    }

    /**
     * Returns null when the name does not resolve (identifier 0) instead of calling findViewById
     * with 0.
     */
    private View findViewByName(String viewId) {
        int id = ResourcesUtil.getIdentifier(getContext(), viewId, "id");
        return id != 0 ? findViewById(id) : null;
    }

    private void setViewSize(VectorView view) {
        if (view != null)
            view.setViewWidthHeight(canvasWidth, canvasHeight);
    }

    /**
     * Converts glyph units to pixels; for example, a font size of 60 with canvasHeight 120 gives
     * 0.5.
     */
    private float getRatio(VectorView view) {
        return view.getFontSize() / canvasHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Slots 0–4 clamp to startFrame in movePath and still show the previous shape. Slots 5–10
        // morph, and from 11 the fraction reaches 1.
        mFrame = currentFrame;
        setToNow();
        if (hourView != null) {
            // A change in the hour's units digit marks a new hour, so the am/pm state is
            // refreshed.
            if (hour2 != preHour2) {
                updateAmPm();
            }
            // The tens digit sits at x offset 0 and the units digit at canvasWidth, both scaled to
            // this view's font size.
            hourView.setPath(movePath(h1Path, hour1, preHour1, 0, getRatio(hourView)), movePath(h2Path, hour2, preHour2, canvasWidth, getRatio(hourView)));
            hourView.invalidate();
        }
        if (minView != null) {
            minView.setPath(movePath(m1Path, min1, preMin1, 0, getRatio(minView)), movePath(m2Path, min2, preMin2, canvasWidth, getRatio(minView)));
            minView.invalidate();
        }
        if (secView != null) {
            secView.setPath(movePath(s1Path, sec1, preSec1, 0, getRatio(secView)), movePath(s2Path, sec2, preSec2, canvasWidth, getRatio(secView)));
            secView.invalidate();
        }
        // once the morph animation is over, the new digits become the starting shapes
        if (mFrame > 10) {
            preHour1 = hour1;
            preHour2 = hour2;
            preMin1 = min1;
            preMin2 = min2;
            preSec1 = sec1;
            preSec2 = sec2;
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Each anchor and control point is interpolated linearly from digit prev to digit next by val.
     * controlPoint1/controlPoint2 are the first control points of prev/next, and
     * controlPoint3/controlPoint4 are the second ones. When prev equals next, both shapes coincide
     * and the static digit is drawn whatever the fraction.
     */
    private Path movePath(Path path, int next, int prev, float xCordMulti, float ratio) {
        path.reset();

        final float[][] coord0 = mPoints[prev];
        final float[][] coord1 = mPoints[next];
        final float[][] controlPoint1 = mControlPoint1[prev];
        final float[][] controlPoint2 = mControlPoint1[next];
        final float[][] controlPoint3 = mControlPoint2[prev];
        final float[][] controlPoint4 = mControlPoint2[next];

        int startFrame = 5;
        int frame = mFrame < startFrame ? startFrame : mFrame;
        if (prev == next)
            frame = 10;

        // For example, mFrame 8 gives (8 − 5) / (11 − 5) = 0.5, and the accelerate-decelerate
        // curve returns 0.5 there. mFrame 3 clamps to 5 and gives 0.
        float val = getInterpolatedFraction(mInterpolator, startFrame, frame, 11);

        path.moveTo(coord0[0][0] + (coord1[0][0] - coord0[0][0]) * val, coord0[0][1] + (coord1[0][1] - coord0[0][1]) * val);
        for (int i = 1; i < controlPoint1.length + 1; i++) {
            path.cubicTo(controlPoint1[i - 1][0] + (controlPoint2[i - 1][0] - controlPoint1[i - 1][0]) * val,
                    controlPoint1[i - 1][1] + (controlPoint2[i - 1][1] - controlPoint1[i - 1][1]) * val,
                    controlPoint3[i - 1][0] + (controlPoint4[i - 1][0] - controlPoint3[i - 1][0]) * val,
                    controlPoint3[i - 1][1] + (controlPoint4[i - 1][1] - controlPoint3[i - 1][1]) * val,
                    coord0[i][0] + (coord1[i][0] - coord0[i][0]) * val,
                    coord0[i][1] + (coord1[i][1] - coord0[i][1]) * val);
        }

        // The glyph box's minimum corner is moved to the origin, plus the column offset, before
        // scaling. This way canvasWidth is added in font units and the scale applies to both.
        path.offset(xCordMulti - minX, 0 - minY);
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratio, ratio);
        path.transform(scaleMatrix);
        return path;
    }

    private float getInterpolatedFraction(Interpolator interpolator, int startFrame, int frame, int iter) {
        // With iter 11 the divisor is 6, so frames 5 to 11 map to 0 to 1. The float literal
        // prevents integer division.
        float fraction = (frame - startFrame) / (iter - 5f);
        return interpolator.getInterpolation(fraction);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            calendar = new Time();
            // Copying the fresh digits into the pre fields makes the first frame show the current
            // time with no morph.
            setToNow();
            initialTimeSet();
            startThread();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus stops the worker; regaining it refreshes am/pm and starts a new thread.
        if (hasWindowFocus) {
            updateAmPm();
            startThread();
        } else {
            interruptThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            try {
                interruptThread();
            } catch (IllegalArgumentException e) {
                Ln.w("Receiver not registered");
            }
            // Cleared so that a later attach recreates calendar and restarts the worker.
            attached = false;
        }
    }

    private void interruptThread() {
        // threadRunning guards against starting a second worker and lets focus changes stop and
        // restart it.
        if (threadRunning) {
            threadRunning = false;
            if (secThread != null) {
                secThread.interrupt();
            }
        }
    }

    /**
     * For example, at 260 ms past the second the slot is 5, so it posts a redraw and waits 50 ms.
     * At 700 ms the slot is 14, so it only sleeps 20 ms. Redraws happen in slot 0 and slots 5–11,
     * that is 0–49 ms and 250–599 ms of each second. The wait needs the thread's own monitor. An
     * interrupt during wait or sleep ends the loop.
     */
    private void startThread() {
        if (!threadRunning) {
            threadRunning = true;
            secThread = new Thread() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        long currentTime = System.currentTimeMillis() % 1000;
                        currentFrame = (int) (currentTime / 50);
                        try {
                            if (currentFrame == 0 || (currentFrame >= 5 && currentFrame <= 11)) {
                                postInvalidate();
                                synchronized (this) {
                                    wait(50);
                                }
                            } else {
                                Thread.sleep(20);
                            }
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }

                }
            };
            secThread.start();
        }
    }

    private void initialTimeSet() {
        preHour1 = hour1;
        preHour2 = hour2;
        preMin1 = min1;
        preMin2 = min2;
        preSec1 = sec1;
        preSec2 = sec2;

        updateAmPm();
    }

    /**
     * In 12-hour mode the hour is taken mod 12, so both noon and midnight show 00. For example,
     * 15:07:42 gives digits 0 3, 0 7, 4 2.
     */
    private void setToNow() {
        calendar.setToNow();
        int hour = calendar.hour;
        if (isDefaultTimeFormat()) {
            hour %= 12;
        }

        hour1 = hour / 10;
        hour2 = hour % 10;
        min1 = calendar.minute / 10;
        min2 = calendar.minute % 10;
        sec1 = calendar.second / 10;
        sec2 = calendar.second % 10;
    }

    private boolean isDefaultTimeFormat() {
        return TextUtils.isEmpty(getItemValue(R.id.widget_vector_clock_format));
    }

    /**
     * Also refreshes the current digits as a side effect of setToNow. In 12-hour mode the enabled
     * flag marks AM (hour < 12) and the selected flag follows brightTheme. In 24-hour mode the
     * image is hidden.
     */
    private void updateAmPm() {
        if (viewAmPm == null) {
            return;
        }
        if (isDefaultTimeFormat()) {
            setToNow();
            viewAmPm.setEnabled(calendar.hour < 12);
            viewAmPm.setSelected(brightTheme);
        } else {
            viewAmPm.setVisibility(GONE);
        }
    }

}
