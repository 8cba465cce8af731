/*
 * Adjusts a ViewPager's page margin whenever its size changes, so neighbouring pages overlap or
 * peek beside the current one. The constructor reads an expected margin and a content width from
 * XML attributes. onSizeChanged turns these, the view width and the 0.8 scale into the margin
 * passed to setPageMargin.
 */
package com.peldatia.locker.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.peldatia.locker.R;

public class MyThemePager extends ViewPager {

    /**
     * Share of the content width counted as visible; half of the remaining 20% on each side is
     * taken off the margin.
     */
    private static final float SCALE_HIDE_CONTENT = 0.8f;

    private int expectPageMargin;
    private int contentWidth;
    private int hitPadding; // 콘텐츠 양옆의 여백

    public MyThemePager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.MyThemePager);
        this.expectPageMargin = typeArray.getDimensionPixelSize(R.styleable.MyThemePager_expectPageMargin, 0);
        // Zero when the attribute is absent, which selects the full-width branch or the landscape
        // default below.
        this.contentWidth = typeArray.getDimensionPixelSize(R.styleable.MyThemePager_contentWidth, 0);
        typeArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int actualPageMargin;

        // 랜드스케이프 인 경우 width 값이 없으면 화면 폭의 94%를 사용함
        if(this.contentWidth == 0 && w / h >= 1) {
            this.contentWidth = (int)(w * 0.94);
        }
        if(this.contentWidth > 0) {
            // Example: w 1000, contentWidth 800, expectPageMargin 20 gives hiddenContent (800 -
            // 640) / 2 = 80, hitPadding 100 and a margin of -200 + 20 - 80 = -260.
            int hiddenContent = (this.contentWidth - (int)(this.contentWidth * SCALE_HIDE_CONTENT)) / 2;
            this.hitPadding = (w - this.contentWidth) / 2;
            actualPageMargin = -(this.hitPadding * 2) + this.expectPageMargin - hiddenContent;
        } else {
            int hiddenContent = (w - (int)(w * SCALE_HIDE_CONTENT)) / 2;
            actualPageMargin = this.expectPageMargin - hiddenContent;
        }
        // The margin is set before the superclass handles the new size.
        super.setPageMargin(actualPageMargin);

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
