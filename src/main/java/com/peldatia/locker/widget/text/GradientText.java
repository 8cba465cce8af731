/*
 * Draws its text through a three-color horizontal gradient whose middle color sweeps across it. A
 * handler loop started on attach moves dx from 0 to 1 about 30 times a second over duration ms,
 * then waits offset ms and sweeps again. The attach, focus and detach callbacks share the
 * animationStart flag, which each tick checks, so clearing it stops the loop.
 */
package com.peldatia.locker.widget.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.peldatia.locker.widget.WidgetTextView;

public class GradientText extends WidgetTextView {
    private boolean animationStart;
    /**
     * The frame delay in milliseconds: 1000 / 30 = 33 ms, about 30 frames per second.
     */
    private static final int FRAME_DELAY_MS = 1000/30;
    private int[] colorSet = new int[3];

    private int duration;
    private int offset;
    private long animationTime;
    /**
     * Share of the current sweep done, 0 to 1; written by doAnimation and read by onDraw.
     */
    private float dx;

    private static final String ATTR_START_COLOR = "startColor";
    private static final String ATTR_END_COLOR = "endColor";
    private static final String ATTR_MID_COLOR = "midColor";
    private static final String ATTR_DURATION = "duration";
    private static final String ATTR_OFFSET = "offset";
    private Handler handler;


    public GradientText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public GradientText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs must be non-null because it is read directly. The defaults give black-white-black with
     * 300 ms sweeps and 300 ms pauses. The handler uses the constructing thread's Looper, so
     * frames are posted to that thread.
     */
    private void init(Context context, AttributeSet attrs) {
        colorSet[0] = readColorAttribute(attrs, ATTR_START_COLOR, Color.BLACK);
        colorSet[1] = readColorAttribute(attrs, ATTR_MID_COLOR, Color.WHITE);
        colorSet[2] = readColorAttribute(attrs, ATTR_END_COLOR, Color.BLACK);

        duration = attrs.getAttributeIntValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_DURATION, 300);
        offset = attrs.getAttributeIntValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_OFFSET, 300);

        handler = new Handler();
    }

    private int readColorAttribute(AttributeSet attrs, String attrName, int defaultColor) {
        String colorValue = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", attrName);
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on values it does not know.
        return (colorValue != null) ? Color.parseColor(colorValue) : defaultColor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animationStart = true;
        startAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            // Restarts only when no loop is running, so regaining focus does not reset a sweep in
            // progress.
            if (!animationStart) {
                animationStart = true;
                startAnimation();
            }
        } else {
            // Clearing the flag ends the loop at its next tick; a callback already posted still
            // runs once but does nothing, unless a new start drops it first.
            animationStart = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animationStart = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float glowLength = 0.1f;
        float[] positions = new float[] { dx - glowLength, dx, dx + glowLength };
        // The gradient spans -width to 2*width, and positions are fractions of that span, with the
        // text filling its middle third. With width 300, dx 0.5 puts the middle color at x 150,
        // the text centre, fading over 0.1 of 900 = 90 px on each side. dx 0 and 1 place it at
        // -300 and 600, outside the text.
        Shader textShader = new LinearGradient(-getWidth(), 0, getWidth() * 2, 0, colorSet, positions, Shader.TileMode.CLAMP);

        Paint paint = getPaint();
        paint.setShader(textShader);

        super.onDraw(canvas);
    }

    private void startAnimation() {
        // Drops a callback still pending from an earlier loop, so only one loop posts frames.
        handler.removeCallbacksAndMessages(null);
        animationTime = AnimationUtils.currentAnimationTimeMillis();
        doAnimation();
    }

    private void doAnimation() {
        if (animationStart) {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            int currentDuration = (int)(currentTime - animationTime);
            // With duration 300, 150 ms elapsed gives dx 0.5 and another frame in 33 ms. Past 300
            // ms nothing is redrawn, and startAnimation runs after offset ms, beginning again at
            // dx 0.
            if (currentDuration > duration) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startAnimation();
                    }
                } , offset);
            } else {
                dx = (float)currentDuration / duration;
                invalidate();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doAnimation();
                    }
                } , FRAME_DELAY_MS);
            }
        }

    }

    @Override
    public void adaptToBackground(boolean backgroundColorBright) {
        // Replaces the RGB of all three stops with one color while keeping each stop's alpha. For
        // example, a middle stop 0xFFFFFFFF and brightColor 0x80FF0000 give 0xFFFF0000. A dark
        // background takes brightColor and a bright one takes darkColor. The original colors are
        // overwritten, and the next onDraw uses the new ones.
        if (backgroundAdaptive) {
            if (!backgroundColorBright && brightColor != null) {
                colorSet[0] = Color.argb(Color.alpha(colorSet[0]), Color.red(brightColor), Color.green(brightColor), Color.blue(brightColor));
                colorSet[1] = Color.argb(Color.alpha(colorSet[1]), Color.red(brightColor), Color.green(brightColor), Color.blue(brightColor));
                colorSet[2] = Color.argb(Color.alpha(colorSet[2]), Color.red(brightColor), Color.green(brightColor), Color.blue(brightColor));
            } else if (backgroundColorBright && darkColor != null) {
                colorSet[0] = Color.argb(Color.alpha(colorSet[0]), Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor));
                colorSet[1] = Color.argb(Color.alpha(colorSet[1]), Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor));
                colorSet[2] = Color.argb(Color.alpha(colorSet[2]), Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor));
            }
        }
    }
}
