/*
 * Reads a settings XML resource into preference objects and turns them into row views.
 * addSettingPreferencesFromResource walks every start tag and creates a text, label or checkbox
 * preference for recognised tag names. Each one is filled by parseSettingPreference and stored in
 * a fresh container. inflateSettingPreferences must run after that, since the container is null
 * until then; it adds one SettingPreference wrapper per entry, in container order.
 * findSettingPreference then locates a wrapper by the key used as its tag.
 */
package com.peldatia.locker.setting.pref;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

/**
 * One instance per context, so callers in the same context share the parsed container.
 */
@ContextSingleton
public class SettingPreferenceManager {

    /**
     * Every attribute is read in this namespace; attributes in any other namespace come back as
     * null.
     */
    private static final String XMLNS = "http://schemas.dodol.com/locker/res/com.peldatia.locker";

    private static final String SETTING_TEXT_PREFERENCE = "SettingTextPreference";
    private static final String SETTING_LABEL_PREFERENCE = "SettingLabelPreference";
    private static final String SETTING_CHECKBOX_PREFERENCE = "SettingCheckBoxPreference";

    private static final String ATTRIBUTE_KEY = "key";
    private static final String ATTRIBUTE_LAYOUT = "layout";
    private static final String ATTRIBUTE_TITLE = "title";
    private static final String ATTRIBUTE_SUMMARY = "summary";
    private static final String ATTRIBUTE_ICON = "icon";
    private static final String ATTRIBUTE_DEFAULT_VALUE = "defaultValue";
    private static final String ATTRIBUTE_DIVIDER_VALUE = "divider";
    private static final String ATTRIBUTE_BACKGROUND = "background";

    private static final String RESOURCE_TYPE_STRING = "string";
    private static final String RESOURCE_TYPE_LAYOUT = "layout";
    private static final String RESOURCE_TYPE_DRAWABLE = "drawable";

    @Inject
    private Context context;
    private SettingPreferenceContainer settingPreferenceContainer = null;

    public void addSettingPreferencesFromResource(int resource) {
        XmlResourceParser xmlResourceParser = context.getResources().getXml(resource);
        // Each call starts a new container, discarding the preferences from any earlier call.
        settingPreferenceContainer = new SettingPreferenceContainer();
        try {
            int eventType = xmlResourceParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names match ignoring case; any other tag, such as the root, is passed
                    // over.
                    if (xmlResourceParser.getName().equalsIgnoreCase(SETTING_TEXT_PREFERENCE)) {
                        settingPreferenceContainer.addSettingPreference(parseSettingPreference(context, xmlResourceParser, new SettingTextPreference(context)));
                    } else if (xmlResourceParser.getName().equalsIgnoreCase(SETTING_LABEL_PREFERENCE)) {
                        settingPreferenceContainer.addSettingPreference(parseSettingPreference(context, xmlResourceParser, new SettingLabelPreference(context)));
                    } else if (xmlResourceParser.getName().equalsIgnoreCase(SETTING_CHECKBOX_PREFERENCE)) {
                        settingPreferenceContainer.addSettingPreference(parseSettingPreference(context, xmlResourceParser, new SettingCheckBoxPreference(context)));
                    }
                }
                eventType = xmlResourceParser.next();
            }
        } catch (IOException ie) {
            Ln.e(ie);
        } catch (XmlPullParserException e) {
            Ln.e(e);
        } finally {
            xmlResourceParser.close();
        }
    }

    private SettingTextPreference parseSettingPreference(Context context, XmlResourceParser xmlResourceParser, SettingTextPreference settingTextPreference) {
        String key = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_KEY);
        String layout = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_LAYOUT);
        String title = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_TITLE);
        String summary = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_SUMMARY);
        String icon = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_ICON);
        String defaultValue = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_DEFAULT_VALUE);
        String hasDivider = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_DIVIDER_VALUE);
        String background = xmlResourceParser.getAttributeValue(XMLNS, ATTRIBUTE_BACKGROUND);

        // A missing or empty divider attribute means a divider. A present value goes through
        // Boolean.valueOf, so "false" and "no" both give no divider.
        if (TextUtils.isEmpty(hasDivider)) {
            hasDivider = "true";
        }

        // Each attribute is looked up as a resource. For text values, a found id replaces the
        // attribute with the resource string, and otherwise the literal stays. For example,
        // key="@string/pref_sound" becomes the text of that string, while key="lock_sound" stays
        // as it is when no string resource has that name.
        int resourceKey = getIdentifier(context, key, RESOURCE_TYPE_STRING);
        int resourceLayout = getIdentifier(context, layout, RESOURCE_TYPE_LAYOUT);
        int resourceTitle = getIdentifier(context, title, RESOURCE_TYPE_STRING);
        int resourceSummary = getIdentifier(context, summary, RESOURCE_TYPE_STRING);
        int resourceIcon = getIdentifier(context, icon, RESOURCE_TYPE_DRAWABLE);
        int resourceDefaultValue = getIdentifier(context, defaultValue, RESOURCE_TYPE_STRING);
        int resourceBackground = getIdentifier(context, background, RESOURCE_TYPE_DRAWABLE);

        if (resourceKey != 0) {
            key = context.getResources().getString(resourceKey);
        }
        settingTextPreference.setKey(key);

        // Layout, icon and background stay as ids, 0 when unresolved. The layout must resolve,
        // because onCreateView inflates this id.
        settingTextPreference.setLayoutResId(resourceLayout);

        if (resourceTitle != 0) {
            title = context.getResources().getString(resourceTitle);
        }
        settingTextPreference.setTitle(title);

        if (resourceSummary != 0) {
            summary = context.getResources().getString(resourceSummary);
        }
        settingTextPreference.setSummary(summary);

        settingTextPreference.setIcon(resourceIcon);

        if (resourceDefaultValue != 0) {
            defaultValue = context.getResources().getString(resourceDefaultValue);
        }
        settingTextPreference.setDefaultValue(defaultValue);

        settingTextPreference.setDivider(Boolean.valueOf(hasDivider));
        settingTextPreference.setBackground(resourceBackground);

        return settingTextPreference;
    }

    // resolves "@type/name" or plain "name" to a resource id of the given type, 0 if not found
    private int getIdentifier(Context context, String stringValue, String resourceType) {
        int resourceKey = 0;
        if (stringValue != null) {
            String keyString = null;
            // The type prefix is dropped and only what follows the last slash is kept, so
            // "@drawable/x" is still looked up as resourceType. A value such as "@x" with no slash
            // keeps the whole string, since lastIndexOf gives -1 and the substring starts at 0.
            if (stringValue.startsWith("@")) {
                keyString = stringValue.substring(stringValue.lastIndexOf("/") + 1);
            }
            // The lookup is in this app's package; 0 means no match.
            resourceKey = context.getResources().getIdentifier((keyString != null) ? keyString : stringValue, resourceType, context.getPackageName());
        }
        return resourceKey;
    }

    public void inflateSettingPreferences(ViewGroup viewGroup) {
        Collection<SettingTextPreference> settingPreferenceList = settingPreferenceContainer.getSettingPreferenceList();
        // Wrappers are appended after any children the group already has.
        for (SettingTextPreference settingPreference : settingPreferenceList) {
            viewGroup.addView(new SettingPreference(context, settingPreference));
        }
    }

    /**
     * Scans only direct children and returns the first whose tag equals key, or null. The key must
     * not be null, and a matching child is cast to SettingPreference.
     */
    public SettingPreference findSettingPreference(ViewGroup viewGroup, String key) {
        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            if (key.equals(viewGroup.getChildAt(index).getTag())) {
                return (SettingPreference) viewGroup.getChildAt(index);
            }
        }
        return null;
    }
}
