/*
 * Draws two digit outlines side by side as stroked paths. The constructor reads size, color,
 * stroke width and spacing from layout attributes. setViewWidthHeight then sets the preferred size
 * of one digit, and onMeasure turns that into room for two digits plus spacing. setPath shifts
 * both paths into place for onDraw, and adaptToBackground swaps the stroke color.
 */
package com.peldatia.locker.widget.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.widget.WidgetView;

public class VectorView extends WidgetView{


	int fontSize;
	int strokeSize;
	int fontPacing;
	Paint mPaint;
	/**
	 * Preferred size of one digit; stays zero until setViewWidthHeight runs, and onMeasure uses it
	 * in non-exact modes.
	 */
	float measuredWidth;
	float measuredHeight;
	int widthSize;
	int heightSize;
	Path mPathDigit1; 
	Path mPathDigit2; 
	
	
	public VectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String fontSizeStr = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "font_size");
		String fontColor = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "font_color");
		String fontPacingStr = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "font_pacing");
		String fontStroke = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", "stroke_size");
		fontSize = DisplayUtils.resolveDimenAttribute(getContext(), fontSizeStr);
		strokeSize = DisplayUtils.resolveDimenAttribute(getContext(), fontStroke);
		fontPacing = DisplayUtils.resolveDimenAttribute(getContext(), fontPacingStr);
		// fontColor must be a string that Color.parseColor accepts, or construction fails.
		mPaint=createPaint(Color.alpha(Color.parseColor(fontColor)), Color.red(Color.parseColor(fontColor)), Color.green(Color.parseColor(fontColor)), Color.blue(Color.parseColor(fontColor))
				,strokeSize);
	}

	@Override
	public void adaptToBackground(boolean isBright) {
		// Only adaptive widgets react: a dark background gets brightColor and a bright one
		// darkColor, and invalidate triggers a redraw.
		if (backgroundAdaptive) {
			if (isBright == false) {
				mPaint.setColor(brightColor);
			} else {
				mPaint.setColor(darkColor);
			}
			invalidate();
		}
	}
	private Paint createPaint(int a, int r, int g, int b,float size) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setARGB(a, r,g,b);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeWidth(size);
		paint.setShadowLayer(3, 0, 0,Color.parseColor("#0d000000"));
		

		return paint;
	}
	public void setViewWidthHeight(float canvasWidth,float canvasHeight){
		// Example: fontSize 100, a 120 by 200 canvas and stroke 4 give width 100*120/200+4 = 64
		// and height 100+2*4 = 108.
		measuredWidth=getFontSize()*canvasWidth/canvasHeight+strokeSize;
		measuredHeight=getFontSize()+strokeSize*2;
	} 
	 @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        switch (heightMode){
	        case MeasureSpec.EXACTLY:
	        	heightSize = MeasureSpec.getSize(heightMeasureSpec);
	        	break;
	        case MeasureSpec.AT_MOST:
	        case MeasureSpec.UNSPECIFIED:
	        	heightSize = (int) measuredHeight;
	        }

	        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	        
	        switch (widthMode){
	        case MeasureSpec.EXACTLY:
	        	widthSize = MeasureSpec.getSize(widthMeasureSpec);
	        	break;
	        case MeasureSpec.AT_MOST:
	        case MeasureSpec.UNSPECIFIED:
	        	// The cast applies to measuredWidth before doubling, so 64.6 becomes 64, and with
	        	// pacing 10 the width is 138.
	        	widthSize = (int) measuredWidth*2 + fontPacing;
	        }
	        setMeasuredDimension(widthSize,heightSize);
	    }
	public float getFontSize(){
		return fontSize;
	}
	
	/**
	 * Shifts the caller's Path objects in place, so passing the same paths again shifts them a
	 * second time; the second path moves only fontPacing further than the first.
	 */
	public void setPath(Path pathDigit1 ,Path pathDigit2 ){
		mPathDigit1 = pathDigit1;
		mPathDigit2 = pathDigit2;
		mPathDigit1.offset(strokeSize, strokeSize);
		mPathDigit2.offset(strokeSize + fontPacing, strokeSize);
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Both paths are drawn as they are, so a redraw leaves them unchanged.
		canvas.drawPath(mPathDigit1, mPaint);
		canvas.drawPath(mPathDigit2, mPaint);
		canvas.restore();
	}
	
}
