/*
 * Builds a catalogue of lock-screen widgets by parsing the app's R.xml.widget resource into a
 * WidgetContainer of WidgetGroup, Widget and WidgetPersonalizedItem objects. Attribute values may
 * either name a string, id or layout resource or be literal values. The catalogue is parsed lazily
 * on the first getApplicationWidgetContainer call and cached in the single shared instance for
 * later calls. getThemeWidgetContainer narrows that catalogue to the widgets whose class names
 * appear as tags in a theme package's theme_layout, which getWidgetClassFromThemeLayout collects.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.peldatia.locker.R;
import com.peldatia.locker.widget.Widget;
import com.peldatia.locker.widget.WidgetContainer;
import com.peldatia.locker.widget.WidgetGroup;
import com.peldatia.locker.widget.WidgetPersonalizedItem;
import com.google.inject.internal.util.$Lists;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import roboguice.util.Ln;

public class ThemeWidgetManager {

    /**
     * Resource types passed to getIdentifier when resolving attribute values that refer to
     * resources.
     */
    private static final String RESOURCE_TYPE_STRING = "string";
    private static final String RESOURCE_TYPE_LAYOUT = "layout";
    private static final String RESOURCE_TYPE_ID = "id";

    /**
     * Tag names in the widget manifest, compared case-insensitively while parsing.
     */
    private static final String WIDGET_PERSONALIZED_ITEM = "WidgetPersonalizedItem";
    private static final String WIDGET = "Widget";
    private static final String WIDGET_GROUP = "WidgetGroup";

    /**
     * Cached catalogue shared by every caller of the singleton. It stays null until the first
     * load, and each load replaces it with a new container.
     */
    private WidgetContainer widgetContainer;

    /**
     * Created when the class loads, so getInstance normally returns this object directly.
     */
    private static ThemeWidgetManager instance = new ThemeWidgetManager();

    private ThemeWidgetManager() {
    }

    public static ThemeWidgetManager getInstance() {
        if (instance == null) {
            synchronized (ThemeWidgetManager.class) {
                if (instance == null) {
                    instance = new ThemeWidgetManager();
                }
                return instance;
            }
        }
        return instance;
    }

    /**
     * locker에 정의된 그대로의 위젯 메니페스트를 파싱한다.
     */
    public void loadApplicationWidgetContainer(Context context) {
        // A new empty container is installed before parsing, so a parse error part-way through
        // leaves a partly filled catalogue. IO and XML errors are logged, not thrown.
        Ln.d("ThemeWidgetManager loadApplicationWidgetContainer");
        XmlResourceParser parser = context.getResources().getXml(R.xml.widget);
        this.widgetContainer = new WidgetContainer();

        try {
            int eventType = parser.getEventType();

            // These hold the innermost open group and widget, so child tags attach to them. The
            // END_TAG branch clears them so tags after a closed element do not attach to it.
            WidgetGroup widgetGroup = null;
            Widget widget = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase(WIDGET_GROUP)) {
                            widgetGroup = parseWidgetGroup(context, parser);
                            this.widgetContainer.addWidgetGroup(widgetGroup);
                        } else if (parser.getName().equalsIgnoreCase(WIDGET)) {
                            widget = parseWidget(context, parser);
                            widgetGroup.addWidget(widget);
                        } else if (parser.getName().equalsIgnoreCase(WIDGET_PERSONALIZED_ITEM)) {
                            // A personalized item tag outside any Widget element is skipped.
                            if(widget != null) {
                                String itemId = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "itemId");
                                // The itemId is resolved as an id resource name first and
                                // otherwise parsed as a decimal number. For example, "@id/clock"
                                // becomes R.id.clock if it exists, and "3" becomes 3. Any other
                                // value cannot be parsed.
                                int widgetItemIdResId = getIdentifier(context, itemId, RESOURCE_TYPE_ID);
                                if(widgetItemIdResId != 0) {
                                    widget.appendPersonalizedItem(widgetItemIdResId, parsePersonalizedItem(context, parser));
                                }else {
                                    widget.appendPersonalizedItem(Integer.parseInt(itemId), parsePersonalizedItem(context, parser));
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase(WIDGET_GROUP)) {
                            widgetGroup = null;
                        } else if (parser.getName().equalsIgnoreCase(WIDGET)) {
                            widget = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException ie) {
            Ln.e(ie);
        } catch (XmlPullParserException e) {
            Ln.e(e);
        } finally {
            // Runs on success and on error, so the resource parser is always released.
            parser.close();
        }
    }

    public WidgetContainer getApplicationWidgetContainer(Context context) {
        // Lazy load on first use; later calls return the cached container without parsing again.
        if (widgetContainer == null) {
            loadApplicationWidgetContainer(context);
        }

        return widgetContainer;
    }

    private int getIdentifier(Context context, String name, String defType) {
        if(name == null) {
            return 0;
        } else {
            // "@type/name" 형식이면 name 부분만 사용한다.
            if(name.startsWith("@")){
                int pos = name.lastIndexOf("/");
                name = name.substring(pos + 1);
            }
            // Looks up the name in this app's own package with the given type.
            // Resources.getIdentifier yields 0 when nothing matches.
            return context.getResources().getIdentifier(name, defType, context.getPackageName());
        }
    }

    /**
     * Both label and key may be a string resource reference, which is replaced by its text, or
     * literal text kept as is.
     */
    private WidgetGroup parseWidgetGroup(Context context, XmlResourceParser parser) {
        WidgetGroup widgetGroup = new WidgetGroup();
        String widgetGroupName = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "label");
        String widgetGroupKey = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "key");

        int widgetNameResId = getIdentifier(context, widgetGroupName, RESOURCE_TYPE_STRING);
        int widgetKeyResId = getIdentifier(context, widgetGroupKey, RESOURCE_TYPE_STRING);

        if(widgetNameResId != 0) {
            widgetGroupName = context.getResources().getString(widgetNameResId);
        }
        widgetGroup.setName(widgetGroupName);


        if(widgetKeyResId != 0) {
            widgetGroupKey = context.getResources().getString(widgetKeyResId);
        }
        widgetGroup.setKey(widgetGroupKey);

        return widgetGroup;
    }

    private Widget parseWidget(Context context, XmlResourceParser parser) {
        Widget widget = new Widget();
        String widgetName = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "name");
        String widgetCategory = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "category");
        // A missing or empty enabled attribute counts as "true". Boolean.valueOf then gives true
        // only for "true" in any case, so a value such as "yes" disables the widget.
        String enabled = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "enabled");
        if (TextUtils.isEmpty(enabled)){
            enabled = "true";
        }

        int widgetNameResId = getIdentifier(context, widgetName, RESOURCE_TYPE_STRING);
        int widgetCategoryResId = getIdentifier(context, widgetCategory, RESOURCE_TYPE_STRING);

        if(widgetNameResId != 0) {
            widgetName = context.getResources().getString(widgetNameResId);
        }
        widget.setWidgetName(widgetName);

        // The class name is stored raw. getWidget and getThemeWidgetContainer match widgets by
        // this exact string.
        widget.setWidgetClass(parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "class"));

        if(widgetCategoryResId != 0) {
            widgetCategory = context.getResources().getString(widgetCategoryResId);
        }
        widget.setWidgetCategory(widgetCategory);
        widget.setEnabled(Boolean.valueOf(enabled));
        return widget;
    }

    /**
     * Reads the same itemId that loadApplicationWidgetContainer already resolved, and resolves it
     * again here for the item itself.
     */
    private WidgetPersonalizedItem parsePersonalizedItem(Context context, XmlResourceParser parser) {
        WidgetPersonalizedItem widgetPersonalizedItem = new WidgetPersonalizedItem();

        String itemId = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "itemId");
        String itemName = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "itemName");
        String itemKey = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "itemKey");
        String itemValue = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "itemValue");
        String itemDefaultValue = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "itemDefaultValue");
        String layout = parser.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "layout");

        int widgetItemIdResId = getIdentifier(context, itemId, RESOURCE_TYPE_ID);
        int widgetItemNameResId = getIdentifier(context, itemName, RESOURCE_TYPE_STRING);
        int widgetItemKeyResId = getIdentifier(context, itemKey, RESOURCE_TYPE_STRING);
        int widgetItemValueResId = getIdentifier(context, itemValue, RESOURCE_TYPE_STRING);
        int widgetItemDefaultValueResId = getIdentifier(context, itemDefaultValue, RESOURCE_TYPE_STRING);
        int layoutResId = getIdentifier(context, layout, RESOURCE_TYPE_LAYOUT);

        // An id that is not an id resource must be a decimal number, such as "2", which becomes 2.
        if(widgetItemIdResId == 0) {
            widgetItemIdResId = Integer.parseInt(itemId);
        }
        widgetPersonalizedItem.setItemId(widgetItemIdResId);

        if(widgetItemNameResId != 0) {
            itemName = context.getResources().getString(widgetItemNameResId);
        }
        widgetPersonalizedItem.setItemName(itemName);

        if(widgetItemKeyResId != 0) {
            itemKey = context.getResources().getString(widgetItemKeyResId);
        }
        widgetPersonalizedItem.setItemKey(itemKey);

        if(widgetItemValueResId != 0) {
            itemValue = context.getResources().getString(widgetItemValueResId);
        }
        widgetPersonalizedItem.setItemValue(itemValue);

        if(widgetItemDefaultValueResId != 0) {
            itemDefaultValue = context.getResources().getString(widgetItemDefaultValueResId);
        }
        widgetPersonalizedItem.setItemDefaultValue(itemDefaultValue);

        // Stays 0 when the layout attribute is missing or names no layout resource.
        widgetPersonalizedItem.setLayoutResId(layoutResId);

        return widgetPersonalizedItem;
    }

    /**
     * 락커의 위젯 메니페스트에서 위젯 클래스명이 일치하는 위젯을 찾는다.
     */
    public Widget getWidget(Context context, String widgetClass) {
        // Linear search in group order, then widget order, that returns the first widget whose
        // class matches exactly, or null if none does.
        WidgetContainer widgetContainer = getApplicationWidgetContainer(context);
        for (WidgetGroup widgetGroup : widgetContainer.getWidgetGroupList()) {
            for (int j = 0; j < widgetGroup.getWidgetList().size(); j++) {
                Widget widget = widgetGroup.getWidgetList().get(j);
                if (widget.getWidgetClass().equals(widgetClass)) {
                    return widget;
                }
            }
        }
        return null;
    }

    public WidgetContainer getThemeWidgetContainer(Context context, Context themeContext) {
        // Each group that has matches becomes a new group with the same name and key, holding the
        // same Widget objects, not copies. Groups with no matching widget are left out, and the
        // result is null when either the catalogue or the class list is null.
        WidgetContainer widgetContainer = getApplicationWidgetContainer(context);
        List<String> themeWidgetClass = getWidgetClassFromThemeLayout(themeContext);
        WidgetContainer themeWidgetContainer = new WidgetContainer();

        if (widgetContainer != null && themeWidgetClass != null) {
            for (WidgetGroup widgetGroup : widgetContainer.getWidgetGroupList()) {
                WidgetGroup matchedWidgetGroup = new WidgetGroup();
                matchedWidgetGroup.setName(widgetGroup.getName());
                matchedWidgetGroup.setKey(widgetGroup.getKey());
                for (int j = 0; j < widgetGroup.getWidgetList().size(); j++) {
                    Widget widget = widgetGroup.getWidgetList().get(j);
                    if (widget.getItemList().size() == 0) {
                    }

                    // The theme class names come from a set, so each widget is added at most once.
                    for (String widgetClass : themeWidgetClass) {
                        if (widget.getWidgetClass().equals(widgetClass)) {
                            matchedWidgetGroup.addWidget(widget);
                        }
                    }
                }
                if(matchedWidgetGroup.getWidgetList().size() > 0) {
                    themeWidgetContainer.addWidgetGroup(matchedWidgetGroup);
                }
            }
        } else {
            themeWidgetContainer = null;
        }
        return themeWidgetContainer;
    }

    public List<String> getWidgetClassFromThemeLayout(Context themeContext) {
        // A set, so a widget class used several times in the layout is listed once.
        Set<String> lockerWidgetList = new HashSet<String>();
        XmlResourceParser parser = null;
        try {
            // Resources come from the theme's own package, so theme_layout is looked up there. If
            // it is missing, the id is 0, getXml throws Resources.NotFoundException, and the
            // result is an empty list.
            Resources res = themeContext.getPackageManager().getResourcesForApplication(themeContext.getPackageName());
            int id = res.getIdentifier("theme_layout", RESOURCE_TYPE_LAYOUT, themeContext.getPackageName());
            parser = res.getXml(id);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only tags that start with the locker widget package are collected. These are
                // fully qualified custom view tags, and framework views are ignored.
                if (eventType == XmlPullParser.START_TAG && parser.getName().startsWith("com.peldatia.locker.widget")) {
                    lockerWidgetList.add(parser.getName());
                }
                eventType = parser.next();
            }
        } catch (IOException ie) {
            Ln.e(ie);
        } catch (XmlPullParserException e) {
            Ln.e(e);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Resources.NotFoundException e) {
            // the theme has no theme_layout
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        // Order follows the HashSet and is unspecified.
        return $Lists.newArrayList(lockerWidgetList);
    }
}
