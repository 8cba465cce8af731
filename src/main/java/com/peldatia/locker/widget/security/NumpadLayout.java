/*
 * Wires the tagged keys inside this layout into a number pad. After inflation one shared touch
 * listener goes onto each direct child and onto each child of a direct ViewGroup child. It reads
 * the touched view's tag as an integer and forwards press and release to the registered
 * OnNumberClickListener, with a click sound and optional haptics.
 */
package com.peldatia.locker.widget.security;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class NumpadLayout extends RelativeLayout {
    private OnNumberClickListener numberClickListener;
    /**
     * Off by default; when set, each key press also vibrates.
     */
    private boolean enableHapticFeedback;

    public NumpadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumpadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnableHapticFeedback(boolean enableHapticFeedback) {
        this.enableHapticFeedback = enableHapticFeedback;
    }

    /**
     * A view acts as a key only when its tag is non-null and a listener is set. The tag must then
     * be a String holding an integer, so "7" gives onNumberTouchDown(7). Returning false leaves
     * the event unconsumed, so the key keeps its own pressed state and click handling.
     */
    private View.OnTouchListener numClickListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Object tag = v.getTag();
            if (tag != null && numberClickListener != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (enableHapticFeedback) {
                        // Called on the layout, not on the key; the two flags make it vibrate even
                        // when the system or view haptic setting is off.
                        performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING |
                                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                    }

                    numberClickListener.onNumberTouchDown(Integer.valueOf((String)tag));
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    numberClickListener.onNumberTouchUp();
                }
            }
            return false;
        }

    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Wires two levels: a row container and its keys both get the listener, while deeper views
        // get none. An untagged container's own touches fail the tag check and are ignored.
        int children = getChildCount();
        if (children > 0) {
            for (int i = 0; i < children; i++) {
                View child = getChildAt(i);
                if (child instanceof ViewGroup) {
                    ViewGroup viewGroupOfViewGroup = (ViewGroup) child;
                    for (int j = 0; j < viewGroupOfViewGroup.getChildCount(); j++) {
                        View childofViewGroup = viewGroupOfViewGroup.getChildAt(j);
                        childofViewGroup.setSoundEffectsEnabled(true);
                        childofViewGroup.setOnTouchListener(numClickListener);
                    }
                }

                child.setSoundEffectsEnabled(true);
                child.setOnTouchListener(numClickListener);
            }
        }
    }

    public interface OnNumberClickListener {
        void onNumberTouchDown(int number);
        void onNumberTouchUp();
    }

    public void setOnNumberClickListener(OnNumberClickListener listener) {
        this.numberClickListener = listener;
    }
}
