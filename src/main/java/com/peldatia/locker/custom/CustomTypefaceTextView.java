/*
 * Text view that, when inflated with attributes, reads a typeface name from its styled attributes,
 * resolves it through TypefaceUtils.getTypeface and applies it; built from a context alone, it
 * keeps the default typeface.
 */
package com.peldatia.locker.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldatia.locker.R;
import com.peldatia.locker.util.TypefaceUtils;

public class CustomTypefaceTextView extends TextView {

    /**
     * No attribute set is passed here, so init leaves the typeface as it is.
     */
    public CustomTypefaceTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTypefaceTextView);

            // An empty or missing value leaves the typeface unchanged.
            String typefaceString = typeArray.getString(R.styleable.CustomTypefaceTextView_typeface);
            if (!TextUtils.isEmpty(typefaceString)) {
                Typeface typeface = TypefaceUtils.getTypeface(getContext(), typefaceString);
                setTypeface(typeface);
            }

            // Returns the TypedArray for reuse once its value has been read; this is reached only
            // when attrs is non-null, the only case that obtains one.
            typeArray.recycle();
        }
    }
}
