/*
 * Gives LayoutInflater a factory that builds only the tags whose class names start with the locker
 * widget package and returns null for every other tag, so the inflater creates those normally. For
 * a widget tag, it first checks the theme's stored usage setting and, for the weather widget,
 * location consent, returning a hidden EmptyView when the widget should not appear. Otherwise it
 * builds the class by reflection through the locker context's class loader, passes it its item
 * keys and stored values, and applies a theme typeface to text views. The preferences are read
 * once, in the constructor.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.TypefaceUtils;
import com.peldatia.locker.widget.Widget;
import com.peldatia.locker.widget.WidgetItem;
import com.peldatia.locker.widget.clock.Clock;
import com.peldatia.locker.widget.weather.WeatherStatus;

import java.lang.reflect.Constructor;

import roboguice.util.Ln;

public class ThemeLayoutInflaterFactory implements LayoutInflater.Factory {
    private static final String[] THEME_WIDGET_PREFIX = {"com.peldatia.locker.widget"};
    private ThemeWidgetPreferences themeWidgetPreferences;
    private Context lockerContext;
    /**
     * Only the value 1 enables the weather widget; it stays 0 when the locker preferences are
     * unavailable and is -1 when the key is missing.
     */
    private int agreeLocation;
    /**
     * Stays true when the locker preferences are unavailable.
     */
    private boolean useThemeFont = true;

    public ThemeLayoutInflaterFactory(Context lockerContext, Context themeContext) {
        this.lockerContext = lockerContext;
        themeWidgetPreferences = new ThemeWidgetPreferences(themeContext);

        SharedPreferences lockerSharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(lockerContext);
        if (lockerSharedPreferences != null) {
            useThemeFont = lockerSharedPreferences.getBoolean("setting_usage_theme_font", true);
            agreeLocation = lockerSharedPreferences.getInt("allow_location", -1);
        }
    }

    @Override
    public View onCreateView(String name, Context themeContext, AttributeSet attrs) {
        boolean allowThemeWidget = false;
        for (String themeWidgetPrefix : THEME_WIDGET_PREFIX) {
            if (name.startsWith(themeWidgetPrefix)) {
                allowThemeWidget = true;
                if (themeWidgetPreferences != null) {
                    Widget inflateWidget = ThemeWidgetManager.getInstance().getWidget(lockerContext, name);
                    if (inflateWidget != null) {
                        // The setting is stored as text under theme.widget.usage: plus the class
                        // name; it defaults to the widget's own enabled flag, and any stored text
                        // other than true, ignoring case, turns the widget off.
                        boolean usageWidget = Boolean.parseBoolean(themeWidgetPreferences.getItemValue("theme.widget.usage:" + name, String.valueOf(inflateWidget.getEnabled())));
                        // Checked before the usage setting, so the weather widget is hidden
                        // without location consent even when enabled.
                        if (WeatherStatus.class.getName().equals(name) && agreeLocation != 1) {
                            return new EmptyView(themeContext);
                        }
                        if (!usageWidget) {
                            return new EmptyView(themeContext);
                        }
                    }
                }
                // Stops at the first prefix that matches.
                break;
            }
        }

        // Returning null hands the tag back to LayoutInflater's default view creation.
        if (!allowThemeWidget) {
            return null;
        }
        return createView(themeContext, attrs, name);
    }

    /**
     * Builds a SparseArray with the same int keys as the widget's item keys, each holding the
     * preference stored under that key's string, or null if none is stored.
     */
    private SparseArray<String> getItemValues(Widget inflateWidget) {
        SparseArray<String> itemValues = new SparseArray<String>();

        for (int i = 0; i < inflateWidget.getItemKeys().size(); ++i) {
            int itemKey = inflateWidget.getItemKeys().keyAt(i);
            itemValues.put(itemKey, themeWidgetPreferences.getItemValue(inflateWidget.getItemKeys().get(itemKey), null));
        }
        return itemValues;
    }

    private View createView(Context context, AttributeSet attrs, String name) {
        try {
            // Resolves the class with the locker context's class loader rather than the theme's;
            // asSubclass throws if the class is not a View, and the catch below handles that.
            final Class<? extends View> clazz = lockerContext.getClassLoader().loadClass(name).asSubclass(View.class);
            // Needs the two-argument constructor used in XML inflation.
            final Constructor<? extends View> constructor = clazz.getConstructor(Context.class, AttributeSet.class);
            Widget inflateWidget = ThemeWidgetManager.getInstance().getWidget(lockerContext, name);

            // Falls back to the locker context when no context is given.
            View view = constructor.newInstance(context == null ? lockerContext : context, attrs);
            if(inflateWidget != null) {
                // The cast expects every class with a registered Widget to implement WidgetItem;
                // keys and values are set before initialized is called.
                WidgetItem widgetItem = (WidgetItem) view;
                widgetItem.setItemKeys(inflateWidget.getItemKeys());
                widgetItem.setItemValues(getItemValues(inflateWidget));
                widgetItem.initialized(context);
                view.setTag(inflateWidget.getWidgetClass());
            }
            if(useThemeFont) {
                if(view instanceof TextView || view instanceof Button || view instanceof Clock) {
                    setTypeface(context, view, attrs);
                }
            }
            return view;
        } catch (final Exception e) {
            Ln.e(e);
            new RuntimeException(e);
            return null;
        }
    }

    /**
     * Reads the typeface attribute from the custom namespace; a missing or empty value leaves the
     * view's font unchanged, and TypefaceUtils resolves the name from the locker and theme
     * contexts.
     */
    private void setTypeface(Context themeContext, View view, AttributeSet attrs) {
        if (attrs == null || view == null) {
            return ;
        }

        String typefaceName = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "typeface");
        if (!TextUtils.isEmpty(typefaceName)) {
            Typeface typeface = TypefaceUtils.getTypeface(lockerContext, themeContext, typefaceName);
            if(view instanceof TextView) {
                ((TextView)view).setTypeface(typeface);
            } else if(view instanceof Button) {
                ((Button)view).setTypeface(typeface);
            } else if(view instanceof Clock) {
                ((Clock)view).setTypeface(typeface);
            }
        }
    }

    /**
     * Placeholder for a disabled widget: gone, measured at 0×0 and laid out with no children, so
     * it takes up no space in the theme layout.
     */
    public static class EmptyView extends ViewGroup {
        public EmptyView(Context context) {
            super(context);
            setVisibility(ViewGroup.GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(0,0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            //not drawn
        }
    }
}
