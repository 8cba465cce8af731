/*
 * Turns resource references written as text, such as "@string/title" or "@+id/clock", into
 * resource ids in the calling context's own package, and reads strings, colors and drawables
 * through them. A reference is split into type and name and looked up with
 * Resources.getIdentifier, where 0 means not found. A second group maps an id from the context
 * returned by ContextUtils.getLockerContext to the resource with the same entry name in the given
 * context.
 */
package com.peldatia.locker.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class ResourcesUtil {

    private static final String ANIM_DEF = "@anim/";
    private static final String LAYOUT_DEF = "@layout/";

    public static final String ANIM = "anim";
    public static final String COLOR = "color";
    public static final String DRAWABLE = "drawable";
    public static final String ID = "id";
    public static final String LAYOUT = "layout";
    public static final String STRING = "string";

    /**
     * Maps each type name used in lookups to a constant. getResourceTypeName scans all constants
     * and returns null for an unknown name.
     */
    public enum ResourceTypeName {
        LAYOUT(ResourcesUtil.LAYOUT),
        ANIM(ResourcesUtil.ANIM),
        DRAWABLE(ResourcesUtil.DRAWABLE),
        STRING(ResourcesUtil.STRING),
        COLOR(ResourcesUtil.COLOR),
        ID(ResourcesUtil.ID);

        private String typeName;
        ResourceTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        public static ResourceTypeName getResourceTypeName(final String typeName) {
            for (ResourceTypeName type : values()) {
                if (TextUtils.equals(type.getTypeName(), typeName)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Returns 0 when the text has no name part, such as null or empty text. For plain text without
     * "@", the type is null, so the lookup runs with no type.
     */
    public static int getIdFromAttr(Context context, String attr) {
        final String[] parsedAttr = parseResourceAttr(attr);
        if (parsedAttr != null && !TextUtils.isEmpty(parsedAttr[1])) {
            return getIdentifier(context, parsedAttr[1], parsedAttr[0]);
        }
        return 0;
    }

    private static String[] parseResourceAttr(String resourceAttr) {
        String[] resourceInfo = new String[2];

        if (!TextUtils.isEmpty(resourceAttr) && resourceAttr.startsWith("@")) {
            int separatorIndex = resourceAttr.lastIndexOf("/");
            if (resourceAttr.startsWith("@+")) {
                resourceInfo[0] = resourceAttr.substring(2, separatorIndex);
            } else {
                resourceInfo[0] = resourceAttr.substring(1, separatorIndex);
            }

            resourceInfo[1] = resourceAttr.substring(separatorIndex + 1);

        } else {
            resourceInfo[1] = resourceAttr;
        }

        return resourceInfo;
    }

    /**
     * Searches the context's own package. A null name returns 0 at once, the same value
     * getIdentifier uses for not found.
     */
    public static int getIdentifier(Context context, String name, String resourceType) {
        if (name != null) {
            return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
        }

        return 0;
    }

    /**
     * Reads the entry name of lockerResId from the locker context's resources and returns the
     * string id with that name in this context, or 0 if there is none. With no locker context, the
     * id comes back unchanged. An id unknown to the locker resources makes getResourceEntryName
     * throw.
     */
    public static int getStringResId(Context context, int lockerResId) {
        Context lockerContext = ContextUtils.getLockerContext(context);
        if (lockerContext != null) {
            String name = lockerContext.getResources().getResourceEntryName(lockerResId);
            return getIdentifier(context, name, ResourceTypeName.STRING.getTypeName());
        }

        return lockerResId;
    }

    public static int getResId(Context context, int id) {
        Context lockerContext = ContextUtils.getLockerContext(context);
        if (lockerContext != null) {
            String name = lockerContext.getResources().getResourceEntryName(id);
            return getIdentifier(context, name, ResourceTypeName.ID.getTypeName());
        }

        return id;
    }

    /**
     * Literal text, or a reference that does not resolve, is returned as given.
     */
    public static String getString(Context context, String stringAttr) {
        final int resId = getIdFromAttr(context, stringAttr);
        if (resId != 0) {
            return context.getResources().getString(resId);
        }

        return stringAttr;
    }

    /**
     * An unresolved value is parsed as a color literal, for example "#FF0000". Color.parseColor
     * throws IllegalArgumentException for text it cannot parse.
     */
    public static int getColor(Context context, String colorAttr) {
        final int resId = getIdFromAttr(context, colorAttr);
        if (resId == 0) {
            return Color.parseColor(colorAttr);
        } else {
            return context.getResources().getColor(resId);
        }
    }

    /**
     * Returns null when the reference does not resolve to an id.
     */
    public static Drawable getDrawable(Context context, String drawableAttr) {
        final int resId = getIdFromAttr(context, drawableAttr);
        if (resId == 0) {
            return null;
        } else {
            return context.getResources().getDrawable(resId);
        }
    }
    
    public static int getDrawableResId(Context context, int lockerResId) {
        Context lockerContext = ContextUtils.getLockerContext(context);
        if (lockerContext != null) {
            String name = lockerContext.getResources().getResourceEntryName(lockerResId);
            return getIdentifier(context, name, ResourceTypeName.DRAWABLE.getTypeName());
        }

        return lockerResId;
    }

    public static int resolveLayoutIdentifier(Context context, final String layoutAttribute) {
        final String resLayout = parseResourceName(layoutAttribute, LAYOUT_DEF);

        if (resLayout == null) {
            return 0;
        }

        return getIdentifier(context, resLayout, ResourceTypeName.LAYOUT.getTypeName());
    }

    public static int resolveAnimIdentifier(Context context, final String animAttribute) {
        final String resAnim = parseResourceName(animAttribute, ANIM_DEF);

        if (resAnim == null) {
            return 0;
        }

        return getIdentifier(context, resAnim, ResourceTypeName.ANIM.getTypeName());
    }

    /**
     * Cuts typeDef.length() characters off the front whenever typeDef occurs anywhere in the
     * value, so the prefix is expected at the start. Returns null for a null value or one without
     * typeDef.
     */
    private static String parseResourceName(final String attributeValue, final String typeDef) {
        String resourceName = null;

        if (attributeValue != null) {
            final int typeDefIndex = attributeValue.indexOf(typeDef);
            if (typeDefIndex >= 0) {
                resourceName = attributeValue.substring(typeDef.length());
            }
        }

        return resourceName;
    }

}
