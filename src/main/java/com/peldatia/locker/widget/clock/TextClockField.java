package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One field of a text clock laid out by a theme. Its raw "format" attribute overrides the clock's
 * default format for the field; null or empty keeps the default.
 */
public class TextClockField extends TextView {

    /**
     * null when the theme gives no format.
     */
    private String dateFormat;

    public TextClockField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextClockField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attribute is read as raw text, so a resource reference is not resolved into a format
        // string.
        dateFormat = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "format");
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
