/*
 * Builds a settings screen that lists the theme's widgets from the "widget" group. Each row has an
 * on/off toggle and nested option rows, either a checkbox or a Celsius/Fahrenheit pair, whose
 * container is shown only while the widget is enabled. Toggle state is written straight to the
 * theme SharedPreferences under a per-widget usage key, while option changes go through
 * ThemeWidgetPreferences.changeItem. Turning on the weather widget without stored location consent
 * opens a consent dialog, and its answer decides the saved value. A preference listener,
 * registered in onViewCreated and removed in onDestroyView, reacts to every change and notifies
 * the weather service for weather keys.
 */
package com.peldatia.locker.theme.config;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.theme.ThemeWidgetManager;
import com.peldatia.locker.theme.ThemeWidgetPreferences;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.weather.LocationAgreeDialog;
import com.peldatia.locker.weather.OnLocationAgreeListener;
import com.peldatia.locker.widget.Widget;
import com.peldatia.locker.widget.WidgetContainer;
import com.peldatia.locker.widget.WidgetGroup;
import com.peldatia.locker.widget.WidgetPersonalizedItem;
import com.peldatia.locker.widget.weather.WeatherStatus;
import com.google.inject.Inject;

import java.util.Locale;

import roboguice.event.EventManager;

/**
 * 테마 위젯 관련 설정 Fragment
 *
 */
public class WidgetSettingFragment extends LockScreenSettingFragment {

    /**
     * Stored unit values for the weather option; Celsius is the fallback when nothing is stored
     * yet.
     */
    private static final String CELSIUS = "c";
    private static final String FAHRENHEIT = "f";

    @Inject
    protected ThemeManager themeManager;

    @Inject
    private EventManager eventManager;

    // 위젯 설정 XML Layout Inflater
    private LayoutInflater layoutInflater;

    // Locker 기본 SharedPreferences
    private SharedPreferences sharedPreferences;

    // 모든 위젯 정보
    private WidgetContainer widgetContainer;

    // 위젯 그룹 정보
    private WidgetGroup widgetGroup;

    /**
     * Theme preference wrapper: item values are read through it, usage keys are written to its
     * SharedPreferences, and the change listener is registered on that same SharedPreferences
     * instance.
     */
    private ThemeWidgetPreferences themeWidgetPreferences;

    /**
     * Fragment 생성 시 호출
     */
    public static WidgetSettingFragment newInstance() {
        return new WidgetSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so every row and option view inflated later goes through the same
        // typeface-applying inflater.
        this.layoutInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
        return this.layoutInflater.inflate(R.layout.theme_setting_widget, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields must be set before inflateWidgetItems runs, because building rows reads
        // widgetGroup, sharedPreferences (consent) and themeWidgetPreferences (saved values).
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        widgetContainer = ThemeWidgetManager.getInstance().getThemeWidgetContainer(getActivity(), themeManager.getThemeResources().getPackageContext());
        widgetGroup = widgetContainer.get(getString(R.string.widget_group_key_widget));
        themeWidgetPreferences = themeManager.getThemeResources().getThemePreferences();

        ViewGroup itemContainer = (LinearLayout) view.findViewById(R.id.item_list);
        inflateWidgetItems(itemContainer);

        // Registered only after the rows exist; onDestroyView removes it, so the registrations
        // stay paired per view.
        themeWidgetPreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Shows the option container only when the widget is checked and has at least one option; an
     * empty container stays hidden even when checked, and a missing parent or container is
     * ignored.
     */
    private void setItemChildVisibility(View parentView, boolean checked) {
        if (parentView != null) {
            ViewGroup child = (ViewGroup) parentView.findViewById(R.id.item_layout);
            if (child != null) {
                if (child.getChildCount() == 0) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * The weather widget reads as disabled whenever location consent is not stored, whatever its
     * saved value; other widgets parse the saved usage string, falling back to the widget's own
     * default, and parseBoolean treats anything but "true" as false.
     */
    private boolean isEnableWidget(Widget widget) {
        if (WeatherStatus.class.getName().equals(widget.getWidgetClass()) && !hasAgreedLocation()) {
            return false;
        } else {
            return Boolean.parseBoolean(themeWidgetPreferences.getItemValue(getWidgetUsageKey(widget), String.valueOf(widget.getEnabled())));
        }
    }

    /**
     * One key per widget class, shared by the toggle writes, isEnableWidget reads and the change
     * listener's key match.
     */
    private String getWidgetUsageKey(Widget widget) {
        return "theme.widget.usage:" + widget.getWidgetClass();
    }

    private void inflateWidgetItems(ViewGroup parent) {
        // -1 selects every widget in the group instead of one category.
        inflateWidgetItems(parent, -1);
    }

    /**
     * 전체 위젯 리스트 View 구성
     *
     * @param parent
     * @param widgetCategoryResId 카테고리 문자열 리소스 ID, -1 이면 전체 위젯
     */
    private void inflateWidgetItems(ViewGroup parent, int widgetCategoryResId) {
        SparseArray<Widget> widgetList;
        if (widgetCategoryResId == -1) {
            widgetList = widgetGroup.getWidgetList();
        } else {
            widgetList = widgetGroup.getWidgetList(getString(widgetCategoryResId));
        }
        for (int i = 0; i < widgetList.size(); i++) {
            final Widget widget = widgetList.get(i);
            ViewGroup itemView = inflateWidgetItem(widget);
            ViewGroup itemChildView = (ViewGroup) itemView.findViewById(R.id.item_layout);
            // Walks options by index with keyAt, so every entry is visited whatever its key
            // values, and option views are added in key order.
            for (int j = 0; j < widget.getItemList().size(); j++) {
                int itemKey = widget.getItemList().keyAt(j);
                WidgetPersonalizedItem item = widget.getItemList().get(itemKey);
                itemChildView.addView(inflateWidgetItemChild(item));
            }

            // Same visibility rule as setItemChildVisibility, applied once when the row is first
            // built.
            if (isEnableWidget(widget) && itemChildView.getChildCount() > 0) {
                itemChildView.setVisibility(View.VISIBLE);
            } else {
                itemChildView.setVisibility(View.GONE);
            }
            parent.addView(itemView);
        }
    }

    private boolean hasAgreedLocation() {
        // Consent lives in the Locker default prefs, not the theme prefs; only 1 counts as agreed,
        // and a missing key yields -1 and thus false.
        int agreeLocation = sharedPreferences.getInt("allow_location", -1);

        if (agreeLocation == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 위치 정보 사용 동의 다이얼로그를 띄우고 결과에 따라 위젯 사용 여부를 저장
     *
     * @param toggle
     * @param widget
     * @param view
     */
    public void popLocationAgree(final CheckBox toggle, final Widget widget, final View view) {
        // The toggle is left untouched until the dialog answers; each answer then sets the
        // checkbox, saves usage and updates option visibility exactly like the direct path in the
        // row click handler.
        LocationAgreeDialog locationAgreeDialog = LocationAgreeDialog.newInstance(false);
        locationAgreeDialog.setOnLocationAgreeListener(new OnLocationAgreeListener() {
            @Override
            public void onAgree() {
                toggle.setChecked(true);

                // commit writes synchronously; when the stored value changes, the registered
                // listener sees the weather usage key and broadcasts to the weather service.
                themeWidgetPreferences.getSharedPreferences().edit().putString(getWidgetUsageKey(widget), String.valueOf(true)).commit();
                setItemChildVisibility(view, true);
            }

            @Override
            public void onDisagree() {
                toggle.setChecked(false);

                themeWidgetPreferences.getSharedPreferences().edit().putString(getWidgetUsageKey(widget), String.valueOf(false)).commit();
                setItemChildVisibility(view, false);
            }
        });
        locationAgreeDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private ViewGroup inflateWidgetItem(final Widget widget) {
        ViewGroup itemView = (ViewGroup) layoutInflater.inflate(R.layout.theme_setting_widget_item, null);
        itemView.setBackgroundResource(R.drawable.selector_setting_list);
        // The whole row handles the click and flips the checkbox itself; isChecked below is the
        // requested new state, not the current one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox toggle = (CheckBox) v.findViewById(R.id.widget_toggle);
                boolean isChecked = !toggle.isChecked();

                // Only switching the weather widget on without consent is diverted to the dialog;
                // switching it off, or any other widget, saves at once.
                if (isChecked && WeatherStatus.class.getName().equals(widget.getWidgetClass()) && !hasAgreedLocation()) {
                    popLocationAgree(toggle, widget, v);
                } else {
                    toggle.setChecked(isChecked);

                    themeWidgetPreferences.getSharedPreferences().edit().putString(getWidgetUsageKey(widget), String.valueOf(isChecked)).commit();
                    // v is the clicked row, so both the toggle lookup and the option container
                    // lookup are scoped to this row.
                    setItemChildVisibility(v, isChecked);
                }
            }
        });
        TextView widgetName = (TextView) itemView.findViewById(R.id.widget_name);
        widgetName.setText(widget.getWidgetName());

        final CheckBox widgetToggle = (CheckBox) itemView.findViewById(R.id.widget_toggle);

        // Uses the same rule as container visibility, so the weather toggle appears unchecked
        // without consent even if true was saved.
        boolean enabled = isEnableWidget(widget);
        widgetToggle.setChecked(enabled);

        return itemView;
    }


    /**
     * Carries only the weather service action, no extras.
     */
    private void sendBroadcastToWeatherStatus() {
        Intent intent = new Intent(WeatherStatus.ACTION_SERVICE_WEATHER);

        getActivity().sendBroadcast(intent);
    }

    private ViewGroup inflateWidgetItemChild(WidgetPersonalizedItem item) {
        ViewGroup viewGroup = null;
        // Chosen by the item's layout resource; only the checkbox and weather layouts produce a
        // view, any other layout gives null.
        switch (item.getLayoutResId()) {
            case R.layout.theme_setting_widget_item_checkbox:
                viewGroup = inflateWidgetItemCheckbox(item);
                break;
            case R.layout.theme_setting_widget_item_weather:
                viewGroup = inflateWidgetItemWeather(item);
                break;
        }
        return viewGroup;
    }

    private ViewGroup inflateWidgetItemCheckbox(final WidgetPersonalizedItem item) {
        ViewGroup itemCheckboxView = (ViewGroup) layoutInflater.inflate(item.getLayoutResId(), null);
        TextView itemName = (TextView) itemCheckboxView.findViewById(R.id.item_name);
        switch (item.getItemId()) {
            case R.id.widget_date_clock_format:
                // The item name is used as a format pattern filled with the default locale's
                // display language, so a pattern of "%s format" becomes "English format" on an
                // English device.
                itemName.setText(String.format(item.getItemName(), Locale.getDefault().getDisplayLanguage()));
                break;
            default:
                itemName.setText(item.getItemName());
                break;
        }

        final CheckBox itemCheckbox = (CheckBox) itemCheckboxView.findViewById(R.id.item_checkbox);
        // Checked state encodes only presence: any stored value counts as checked and null as
        // unchecked. The listener is attached afterwards, so this initial setChecked does not
        // write anything.
        String value = themeWidgetPreferences.getItemValue(item.getItemKey(), null);
        if (value == null) {
            itemCheckbox.setChecked(false);
        } else {
            itemCheckbox.setChecked(true);
        }

        itemCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking stores the item's own configured value; unchecking stores null, which
                // reads back as unchecked.
                item.setItemChangeValue(isChecked ? item.getItemValue() : null);
                themeWidgetPreferences.changeItem(item);
            }
        });

        return itemCheckboxView;
    }

    private ViewGroup inflateWidgetItemWeather(final WidgetPersonalizedItem item) {
        ViewGroup itemCheckboxView = (ViewGroup) layoutInflater.inflate(item.getLayoutResId(), null);
        TextView itemName = (TextView) itemCheckboxView.findViewById(R.id.item_name);
        itemName.setText(item.getItemName());

        final CheckBox itemWeatherCelsius = (CheckBox) itemCheckboxView.findViewById(R.id.item_weather_c);
        final CheckBox itemWeatherFahrenheit = (CheckBox) itemCheckboxView.findViewById(R.id.item_weather_f);

        // Falls back to Celsius; a stored value that is neither unit matches no branch below and
        // leaves both boxes unchecked.
        String itemValue = themeWidgetPreferences.getItemValue(item.getItemKey(), CELSIUS);

        // 섭씨/화씨 체크박스는 서로 반대 상태를 유지
        itemWeatherCelsius.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setItemChangeValue(isChecked ? CELSIUS : FAHRENHEIT);
                themeWidgetPreferences.changeItem(item);
                itemWeatherFahrenheit.setChecked(!isChecked);
            }
        });
        itemWeatherFahrenheit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setItemChangeValue(isChecked ? FAHRENHEIT : CELSIUS);
                themeWidgetPreferences.changeItem(item);
                itemWeatherCelsius.setChecked(!isChecked);
            }
        });

        // Runs after the listeners are attached, so restoring the stored unit also passes it
        // through changeItem.
        if (FAHRENHEIT.equals(itemValue)) {
            itemWeatherFahrenheit.setChecked(true);
            itemWeatherCelsius.setChecked(false);
        } else if (CELSIUS.equals(itemValue)) {
            itemWeatherCelsius.setChecked(true);
            itemWeatherFahrenheit.setChecked(false);
        }

        return itemCheckboxView;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Without a weather widget in the group, only the settings-changed event below is
            // fired.
            Widget widget = widgetGroup.getWidget(WeatherStatus.class.getName());
            if (widget != null) {
                if (getWidgetUsageKey(widget).equals(key)) {
                    sendBroadcastToWeatherStatus();
                }

                // A broadcast is sent when the changed key is the weather type option; a missing
                // key mapping gives null, which never equals the key.
                if (key.equals(widget.getItemKeys().get(R.id.widget_weather_type))) {
                    sendBroadcastToWeatherStatus();
                }
            }
            // Fired for every changed key, not only weather keys.
            eventManager.fire(new OnThemeSettingChangedEvent());
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the listener added in onViewCreated so it does not keep reacting after the
        // view is gone.
        themeWidgetPreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
}
