/*
 * Text view showing the battery percentage, with compound drawables whose level follows that
 * percentage. While attached, it registers a receiver for ACTION_BATTERY_CHANGED on the view's
 * handler. Each broadcast that reports a battery present stores the status and ratio and redraws
 * through updateView. adaptToBackground switches text color and selected state between bright and
 * dark backgrounds once background adaptation is on.
 */
package com.peldatia.locker.widget.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.WidgetTextView;

public class BatteryStatus extends WidgetTextView {
    private static final String TAG = "Battery";

    private boolean bgAdaptationActivated = false;
    private boolean hasBrightBackground = false;

    /** Status of battery */
    private int batteryStatus = 0;
    /**
     * Percentage 0..100 computed from level and scale; it is also used as the drawable level.
     */
    private int batteryRatio = 0;
    private int batteryScale = 0;

    /** Level of battery */
    private int batteryLevel = 0;
    /**
     * Set when the inflated text is the literal "null"; then only the drawables are shown.
     */
    private boolean ignoreText;
    /** Drawable array */
    private Drawable[] compoundDrawables;

    /** State flags */
    private boolean attached;

    /** BroadcastReceiver */
    private BatteryStatusReceiver batteryStatusReceiver;

    public BatteryStatus(Context context) {
        super(context);
        init(context, null);
    }

    public BatteryStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        batteryStatusReceiver = new BatteryStatusReceiver();

    }

    @Override
    public void adaptToBackground(boolean isBrightBg) {
        // Ignored unless backgroundAdaptive is set; once called, adaptation stays active for all
        // later updates.
        if (!backgroundAdaptive)
            return;

        bgAdaptationActivated = true;
        this.hasBrightBackground = isBrightBg;
        updateView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The attached flag prevents registering twice. ACTION_BATTERY_CHANGED is sticky, so the
        // current state arrives soon after registering; until then batteryStatus is 0 and
        // updateView leaves the view blank.
        if (!attached) {
            attached = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            getContext().registerReceiver(batteryStatusReceiver, filter, null, getHandler());
            updateView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            getContext().unregisterReceiver(batteryStatusReceiver);
            // Replaced after unregistering, so a later attach registers a fresh receiver.
            batteryStatusReceiver = new BatteryStatusReceiver();
            attached = false;
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Captured once after inflation, before updateView clears them, so they can be re-applied
        // later; a view built in code gets no drawables from here.
        compoundDrawables = getCompoundDrawables();

        if (getText() != null && getText().equals("null")) {
            ignoreText = true;
        }
    }

    @SuppressWarnings("deprecation")
    protected void updateView() {
        // Clears text and drawables first so that a zero status leaves the view empty.
        setText("");
        setCompoundDrawables(null, null, null, null);
        if (batteryStatus == 0) {
            return;
        }

        if(!ignoreText){
            int resId = ResourcesUtil.getStringResId(getContext(), R.id.battery_status_ratio_text);

            // When the lookup returns 0, the text stays empty from the clear above.
            if (resId != 0) {
                setTextWithPrefix(getResources().getString(resId, batteryRatio));
            }

            applyBgAdaptedColor(this);
        }

        setEnabled(batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);

        if (compoundDrawables != null) {
            // The selected state is set before the drawables are re-applied; each non-null
            // drawable gets the percentage as its level, for example 73 at 73%.
            applyBgAdaptiveDrawable();
            for (int i = 0; i < compoundDrawables.length; i++) {
                if (compoundDrawables[i] != null) {
                    compoundDrawables[i].setLevel(batteryRatio);
                }
            }

            setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }
    }

    private void applyBgAdaptedColor(TextView tv) {
        if (!bgAdaptationActivated || !backgroundAdaptive) {
            return;
        }

        // A dark background takes brightColor and a bright background takes darkColor; a null
        // color leaves the current text color.
        if (!hasBrightBackground && brightColor != null)
            tv.setTextColor(brightColor);
        else if (hasBrightBackground && darkColor != null)
            tv.setTextColor(darkColor);
    }

    private void applyBgAdaptiveDrawable() {
        if (!bgAdaptationActivated || !backgroundAdaptive) {
            // Without adaptation, the selected state follows brightTheme; with it, selected means
            // a dark background.
            setSelected(brightTheme);
            return;
        }


        if (!hasBrightBackground)
            setSelected(true);
        else
            setSelected(false);

    }

    /**
     * For battery status receiver
     *
     */
    public class BatteryStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

                if (present) {
                    batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // Integer percentage: level 45 on scale 50 gives 90, and level 1 on scale 3
                    // gives 33. Broadcasts without a battery present change nothing.
                    batteryRatio = batteryLevel * 100 / batteryScale;
                    updateView();
                }
            }
        }
    }
}
