/*
 * Widget layout that shows a weather temperature, description, location and icon. onFinishInflate
 * looks up the child views and the icon drawable by resource name. Callers store values with
 * setWeatherData and then call update, which writes them into whichever child views exist. On the
 * first attachment it broadcasts ACTION_SERVICE_WEATHER_STATUS_MANAGER so a receiver can supply
 * data. Colors and selected states follow the fixed brightTheme until adaptToBackground is called
 * on a background-adaptive widget; after that they follow the reported background brightness.
 */
package com.peldatia.locker.widget.weather;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.WidgetRelativeLayout;
import com.peldatia.locker.widget.WidgetTextView;

import roboguice.util.Ln;

public class WeatherStatus extends WidgetRelativeLayout {

    /**
     * Built from the Package object's string form, not its bare name, so receivers must match this
     * exact string.
     */
    public static final String ACTION_SERVICE_WEATHER = WeatherStatus.class.getPackage() + ".ACTION_SERVICE_WEATHER";

    public static final String ACTION_SERVICE_WEATHER_STATUS_MANAGER = WeatherStatus.class.getPackage() + ".ACTION_SERVICE_WEATHER_STATUS_MANAGER";

    float temp;

    int weatherId;

    String address;

    WidgetTextView weatherTemp;

    WidgetTextView weatherDesc;

    WidgetTextView weatherAddress;

    ImageView weatherIcon;

    Drawable drawableWeatherIcon;

    String[] weatherCodes;

    private boolean attached;

    /**
     * Set only by adaptToBackground; until then the adaptive helpers leave text colors untouched
     * and take the selected state from brightTheme.
     */
    private boolean bgAdaptationActivated = false;
    private boolean hasBrightBackground = false;

    public WeatherStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void adaptToBackground(boolean hasBrightBackground) {
        // Non-adaptive widgets ignore the call entirely, with no state change and no redraw.
        if (backgroundAdaptive) {
            bgAdaptationActivated = true;
            this.hasBrightBackground = hasBrightBackground;
            update();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        Ln.d("onAttachedToWindow");
        super.onAttachedToWindow();
        // Guard makes the broadcast fire once per attachment; onDetachedFromWindow clears it so a
        // later re-attach broadcasts again.
        if (!attached) {
            attached = true;
            //위젯이 붙었음을 브로드캐스트로 알린다.
            getContext().sendBroadcast(new Intent(ACTION_SERVICE_WEATHER_STATUS_MANAGER));
        }
    }

    /**
     * Only stores the values; nothing is shown until update runs. temp must be in kelvin, since
     * updateWeatherTemp converts from it.
     */
    public void setWeatherData(float temp, int weatherId, String address) {
        this.temp = temp;
        this.weatherId = weatherId;
        this.address = address;
    }

    /**
     * Each child view is optional; any that was not found in the layout is skipped.
     */
    public void update() {
        updateWeatherTemp();

        if (weatherDesc != null) {
            weatherDesc.setText(getWeatherStringByCode(weatherId));
            applyBgAdaptedColor(weatherDesc);
        }

        if (weatherAddress != null) {
            weatherAddress.setText(address);
            applyBgAdaptedColor(weatherAddress);
        }

        if (weatherIcon != null) {
            weatherIcon.setImageDrawable(drawableWeatherIcon);
            // The weather id doubles as the drawable level, so the icon drawable must map levels
            // to weather codes.
            weatherIcon.setImageLevel(weatherId);

            applyBgAdaptiveWeatherDrawable();
        }

        invalidate();
    }

    private void updateWeatherTemp() {
        if (weatherTemp != null) {
            float temperature = temp;

            // Unit comes from the widget item setting with default "c"; any value other than "f"
            // displays Celsius.
            String value = getItemValue(R.id.widget_weather_type, "c");
            boolean isCelsius = true;
            // 값이 켈빈 온도로 가져와짐. 먼저 섭씨로 바꾼다
            temperature = temperature - 273.15F;
            // Example: 300 K becomes 26.85 °C and is shown as 27; for "f" it becomes 1.8×26.85+32
            // = 80.33 and is shown as 80.
            if ("f".equals(value)) {
                isCelsius = false;
                temperature = 1.8F * temperature + 32.0F;
            }
            int intTemp = Math.round(temperature);
            weatherTemp.setVisibility(VISIBLE);
            weatherTemp.setText(String.valueOf(intTemp));
            // Enabled state carries the unit: true for Celsius, false for Fahrenheit.
            weatherTemp.setEnabled(isCelsius);

            // 기온값은 밝기에 따라 색상을 적용한다
            applyBgAdaptedColor(weatherTemp);

            applyBgAdaptiveUnitDrawable();
        }
    }

    private void applyBgAdaptiveWeatherDrawable() {
        if (bgAdaptationActivated && backgroundAdaptive) {
            // A dark background selects the icon and a bright one deselects it; without active
            // adaptation the selection mirrors brightTheme.
            if (!hasBrightBackground) {
                weatherIcon.setSelected(true);
            } else {
                weatherIcon.setSelected(false);
            }
        } else {
            weatherIcon.setSelected(brightTheme);
        }
    }

    private void applyBgAdaptedColor(TextView changeTarget) {
        if (bgAdaptationActivated && backgroundAdaptive) {
            // A dark background gets brightColor and a bright one gets darkColor; if the matching
            // color is null, or adaptation is inactive, the text keeps its current color.
            if (!hasBrightBackground && brightColor != null) {
                changeTarget.setTextColor(brightColor);
            } else if (hasBrightBackground && darkColor != null) {
                changeTarget.setTextColor(darkColor);
            }
        }
    }

    private void applyBgAdaptiveUnitDrawable() {
        if (bgAdaptationActivated && backgroundAdaptive) {
            if (!hasBrightBackground) {
                weatherTemp.setSelected(true);
            } else {
                weatherTemp.setSelected(false);
            }
        } else {
            weatherTemp.setSelected(brightTheme);
        }
    }

    /**
     * Appends "_dark" for a bright theme or background and "_bright" otherwise, so "icon" on a
     * bright background becomes "icon_dark". If that drawable does not exist, it falls back to the
     * plain name, and the result can still be 0.
     */
    private int getBgAdaptedResId(String orgResName) {
        String resName = orgResName;
        if (!backgroundAdaptive) {
            if (brightTheme) {
                resName += "_dark";
            } else {
                resName += "_bright";
            }
        } else {
            if (hasBrightBackground) {
                resName += "_dark";
            } else {
                resName += "_bright";
            }
        }

        int identifier = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
        if (identifier == 0) {
            identifier = getResources().getIdentifier(orgResName, "drawable", getContext().getPackageName());
        }
        return identifier;
    }

    /**
     * Only hides the temperature; the next update makes it visible again.
     */
    public void setGoneWeatherUnit() {
        if (weatherTemp != null)
            weatherTemp.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up by name, so a layout lacking one leaves that field null and update
        // skips it.
        weatherTemp = (WidgetTextView) findViewById(ResourcesUtil.getIdentifier(getContext(), "weather_temp", "id"));

        weatherDesc = (WidgetTextView) findViewById(ResourcesUtil.getIdentifier(getContext(), "weather_desc", "id"));

        weatherAddress = (WidgetTextView) findViewById(ResourcesUtil.getIdentifier(getContext(), "weather_address", "id"));

        weatherIcon = (ImageView) findViewById(ResourcesUtil.getIdentifier(getContext(), "weather_icon", "id"));
        // Null if the drawable is missing, because getDrawable swallows the lookup failure.
        drawableWeatherIcon = getDrawable(ResourcesUtil.getIdentifier(getContext(), "weather_icons", "drawable"));
    }

    /**
     * Finds the index of the code in weather_code and returns the weather_string entry at that
     * index; an unknown code falls back to index 0. weather_code is read once from the locker
     * context and cached, while weather_string comes from this view's context on every call, so
     * both arrays must align by index. A non-numeric code entry makes parseInt throw.
     */
    private String getWeatherStringByCode(int code) {
        int idx = 0;
        if (weatherCodes == null) {
            weatherCodes = ContextUtils.getLockerContext(getContext()).getResources().getStringArray(R.array.weather_code);
        }

        for (int i = 0; i < weatherCodes.length; i++) {
            if (Integer.parseInt(weatherCodes[i]) == code) {
                idx = i;
                break;
            }
        }
        return getContext().getResources().getStringArray(R.array.weather_string)[idx];
    }

    /**
     * Logs a missing resource and returns null instead of throwing.
     */
    protected Drawable getDrawable(int resourceId) {
        Drawable drawable = null;
        try {
            drawable = getResources().getDrawable(resourceId);
        } catch (Resources.NotFoundException e) {
            Ln.w(e);
        }
        return drawable;
    }

}
