/*
 * Draws the ImageView's picture, then an optional border in the stroke width, colour and alpha,
 * then an erase pass that cuts the outer rim to the chosen shape. Each setter stores its field and
 * calls invalidate, so onDraw reads current values on every frame. Circles are stroked with the
 * shared canvasPaint; other shapes paint a ring bitmap from getRectangleOverDraw, and both that
 * ring and the erase pass take their corner radius from ShapeHelper.
 */
package com.peldatia.locker.imagecrop.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageIconDecorateView extends ImageView {
    /**
     * Default 0 matches none of the ShapeHelper constants, so it takes the non-circle paths with a
     * round factor of 0, i.e. square corners.
     */
    int shape = 0;

    int strokeWidth;

    int strokeColor;

    int strokeAlpha;

    private RectF canvasRectF = new RectF();

    private Paint canvasPaint = new Paint();

    private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private Paint canvasPaintNoneCircle = new Paint();

    public ImageIconDecorateView(Context context) {
        super(context);
    }

    public ImageIconDecorateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageIconDecorateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvasPaint.setAntiAlias(true);
        // The last draw ended in erasing mode.
        canvasPaint.setXfermode(null);
        canvasPaint.setStrokeWidth(strokeWidth);
        canvasPaint.setColor(strokeColor);
        // setAlpha comes after setColor, so strokeAlpha replaces whatever alpha strokeColor
        // carried.
        canvasPaint.setAlpha(strokeAlpha);
        canvasPaint.setStyle(Paint.Style.STROKE);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (strokeWidth > 0) {
            if (shape == ShapeHelper.SHAPE_CIRCLE) {
                // The stroke is centred on the path, so pulling the radius in by half the width
                // keeps it inside the view; for height 100 and strokeWidth 10 the radius is 45.5
                // and the ring spans roughly 40.5 to 50.5.
                canvas.drawCircle(width * 0.5f, height * 0.5f, height * 0.5f - strokeWidth / 2.0f + 0.5f, canvasPaint);
            } else {
                // non-circle shapes draw their stroke from a prepared frame bitmap
                Bitmap bitmap = getRectangleOverDraw();
                canvas.drawBitmap(bitmap, 0, 0, canvasPaintNoneCircle);
            }
        }

        canvasPaint.setStrokeWidth(4);
        canvasPaint.setColor(Color.BLACK);
        // DST_OUT removes the destination wherever this stroke paints, so the 4-pixel black line
        // erases a thin band along the outer outline rather than drawing black.
        canvasPaint.setXfermode(porterDuffXfermode);

        if (shape == ShapeHelper.SHAPE_CIRCLE) {
            canvas.drawCircle(width * 0.5f, height * 0.5f, height * 0.5f, canvasPaint);
        } else {
            float roundFactor = ShapeHelper.getRoundFactor(width, shape) * 0.95f;
            canvasRectF.set(0, 0, width, height);
            canvas.drawRoundRect(canvasRectF, roundFactor, roundFactor, canvasPaint);
        }

        canvas.save();
    }


    /**
     * 사각형 뷰의 STROKE를 draw 해주기 위해 bitmap을 리턴한다.
     */
    private Bitmap getRectangleOverDraw() {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float roundFactor = ShapeHelper.getRoundFactor(width, shape) * 0.95f;

        // Starts as a full-size bitmap filled with the stroke colour; two clear passes then carve
        // it down to a rounded ring.
        Bitmap rectangleFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas rectangleFrameCanvas = new Canvas(rectangleFrame);

        Paint rectangleFrameDraw = new Paint();
        rectangleFrameDraw.setAntiAlias(true);
        rectangleFrameDraw.setColor(strokeColor);
        rectangleFrameDraw.setAlpha(strokeAlpha);
        rectangleFrameDraw.setStyle(Paint.Style.FILL);
        rectangleFrameCanvas.drawPaint(rectangleFrameDraw);

        Path rectanglePath = new Path();
        RectF outerRect = new RectF(0, 0, width, height);
        rectanglePath.addRoundRect(outerRect, roundFactor, roundFactor, Path.Direction.CW);

        // DIFFERENCE limits the clear to the area outside the outer rounded rectangle, making its
        // corners transparent.
        rectangleFrameCanvas.clipPath(rectanglePath, Region.Op.DIFFERENCE);
        rectangleFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float rate = strokeWidth / 40.0f;
        // Inner corners shrink as the stroke thickens: for width 200 with a rounded shape
        // roundFactor is 0.2×200×0.95 = 38, and strokeWidth 10 gives rate 0.25 and an inner radius
        // of 38 − 38×0.25×0.6 = 32.3.
        float strokeRoundFactor = roundFactor - roundFactor * rate * 0.6f;
        Path innerRectanglePath = new Path();
        RectF innerRect = new RectF(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
        innerRectanglePath.addRoundRect(innerRect, strokeRoundFactor, strokeRoundFactor, Path.Direction.CW);

        // REPLACE discards the earlier clip, so this clear empties the inside of the inset
        // rectangle and leaves only the band between the two outlines.
        rectangleFrameCanvas.clipPath(innerRectanglePath, Region.Op.REPLACE);
        rectangleFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        return rectangleFrame;
    }


    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
        invalidate();
    }

    public void setShape(int shape) {
        this.shape = shape;
        invalidate();
    }

    public int getShape() {
        return shape;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }
}
