/*
 * Draws a white vertical bar capped by a circle whose diameter is the view's width, with the
 * circle at the bottom or the top as the down attribute sets.
 */
package com.peldatia.locker.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.peldatia.locker.R;

public class GuideLineView extends View {

    /**
     * Defaulting to true here and for a missing attribute puts the circle at the bottom.
     */
    private boolean down = true;
	private Paint mPaint;
	
	public GuideLineView(Context context) {
		super(context);
		init(null);
	}
    public GuideLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public GuideLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.GuideLineView);

            down = typeArray.getBoolean(R.styleable.GuideLineView_down, true);

            typeArray.recycle();
        }
		// Created outside the attrs check, so onDraw has a paint with every constructor.
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Width 40 and height 100 give r 20, wid 10 and height 80: the bar spans x 15 to 25, and
		// when down the circle centred at (20, 80) ends at the view's bottom edge, 100.
		int r = getMeasuredWidth() / 2;
		int dia = getMeasuredWidth();
		int wid = r / 2;
		int height = getMeasuredHeight() - r;
		if(down){
			canvas.drawRect((dia - wid) / 2, 0, (dia - wid) / 2 + wid, height, mPaint);
			canvas.drawCircle(r, height, r, mPaint);
		} else {
			canvas.drawCircle(r, r, r, mPaint);
			canvas.drawRect((dia - wid) / 2, r, (dia - wid) / 2 + wid, height + r, mPaint);
		}
	}

}
