/*
 * Extends the platform Preference so callers can put a drawable to the right of the title and swap
 * the icon, both given as resource ids and applied in onBindView. onCreateView keeps the created
 * view in a field, and the getters look up the standard title, summary and icon ids inside it, so
 * they need onCreateView to have run first. After each bind an optional listener is told, so
 * callers can touch the views once the drawables are in place.
 */
package com.peldatia.locker.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ModifiablePreference extends Preference {
    /**
     * Resource ids, where 0 means none is set; each paired drawable field caches what its id
     * loads.
     */
    private int mTextRightResId = 0;
    private int mIconForChangeResId = 0;

    private Drawable mTextRightDrawable;
    private Drawable mIconForChangeDrawable;

    private View layout;
    private OnBindViewListener onBindViewListener;

    public ModifiablePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ModifiablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModifiablePreference(Context context) {
        super(context);
    }

    /**
     * Storing a new id drops the cached drawable so the next bind loads it again; with 0, later
     * binds skip the title and leave its drawables as they were.
     */
    public void setTextRightDrawable(int res) {
        this.mTextRightResId = res;
        this.mTextRightDrawable = null;
    }

    public void setIconForChange(int res) {
        this.mIconForChangeResId = res;
        this.mIconForChangeDrawable = null;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Kept so the getters below can search it; until this runs the field is null and they
        // throw.
        layout = super.onCreateView(parent);
        return layout;
    }

    public View getPreferenceLayout() {
        return layout;
    }

    public TextView getTitleView() {
        return (TextView) layout.findViewById(android.R.id.title);
    }

    public TextView getSummaryView() {
        return (TextView) layout.findViewById(android.R.id.summary);
    }

    public ImageView getIconView() {
        return (ImageView) layout.findViewById(android.R.id.icon);
    }

    public View getAdditionalView(int id) {
        return layout.findViewById(id);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The drawable is loaded once and cached until setTextRightDrawable sets another id. The
        // drawables go onto the view being bound, which a list may have made for another row.
        if(mTextRightResId != 0 || mTextRightDrawable != null) {
            if(mTextRightDrawable == null) {
                mTextRightDrawable = this.getContext().getResources().getDrawable(mTextRightResId);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.title);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, mTextRightDrawable, null);
        }
        if(mIconForChangeResId != 0 || mIconForChangeDrawable != null) {
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            if(mIconForChangeDrawable == null) {
                mIconForChangeDrawable = this.getContext().getResources().getDrawable(mIconForChangeResId);
            }
            imageView.setImageDrawable(mIconForChangeDrawable);
            // If the resource yields no drawable the icon is hidden, so the row shows no empty
            // icon slot.
            imageView.setVisibility(mIconForChangeDrawable != null ? View.VISIBLE : View.GONE);
        }

        // Called last, after both drawables are applied to the bound view.
        if(onBindViewListener != null) {
            onBindViewListener.binded();
        }
    }

    public void setOnBindViewListener(final OnBindViewListener onBindViewListener) {
        this.onBindViewListener = onBindViewListener;
    }

    public interface OnBindViewListener {
        void binded();
    }
}
