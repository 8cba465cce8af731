/*
 * Frame that hosts one app widget view, sizing its height to whole cells derived from the
 * provider's declared minimum height, and reporting long presses to a listener. onMeasure rounds
 * the provider height to a cell multiple through measureCellUnit. It then passes the height on as
 * an AT_MOST limit, so the frame may end up shorter. Touches reach a GestureDetector both while
 * intercepting and in onTouchEvent, so a long press is noticed whether or not a child widget view
 * takes the touch.
 */
package com.peldatia.locker.widget.appwidget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.widget.R;

import roboguice.util.Ln;

public class AppWidgetFrame extends FrameLayout {

    private static final int MODE_NORMAL        = 0;
    private static final int MODE_EDITABLE      = 1;
    private static final int MODE_EDIT_TOP      = 2;
    private static final int MODE_EDIT_RIGHT    = 3;
    private static final int MODE_EDIT_LEFT     = 4;
    private static final int MODE_EDIT_BOTTOM   = 5;

    private int mode = MODE_NORMAL;

    private Drawable editRect;

    private final AppWidgetProviderInfo appWidgetInfo;

    private GestureDetector gestureDetector;

    private int cellSizePx;
    private int cellTrimPx;

    /**
     * Receives this frame on a long press; while it is null, long presses are ignored.
     */
    private OnLongPressListener longPressListener;

    /**
     * Only onLongPress acts; each boolean callback returns false, declining to consume the event
     * it reports.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (longPressListener != null)
                longPressListener.onLongPress(AppWidgetFrame.this);
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    };

    public AppWidgetFrame(Context context, AppWidgetProviderInfo appWidgetInfo) {
        super(context);
        init();
        this.appWidgetInfo = appWidgetInfo;

        gestureDetector = new GestureDetector(context, gestureListener);

        // Cell unit and trim in pixels, read from dimension resources; both measureCellUnit and
        // the AT_MOST minimum height depend on them.
        this.cellSizePx = context.getResources().getDimensionPixelSize(R.dimen.widget_cell_unit);
        this.cellTrimPx = context.getResources().getDimensionPixelSize(R.dimen.widget_cell_trim);
    }

    public void changeToEditable() {
        invalidate();
    }

    private void init() {
        editRect = new ShapeDrawable();
    }

    //-----------------------------------------------
    //   measuring
    //-----------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever the incoming mode, the chosen height is handed to FrameLayout as AT_MOST, so
        // even an EXACTLY spec becomes an upper bound rather than a fixed size.
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = 0;
        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY :
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
                break;

            case MeasureSpec.AT_MOST :
                // 요구된 높이는 제조사가 선언한 위젯 높이와 현재 레이아웃의 최대치 중에 작은 값이다.
                // 그러나 최대 값이라도 cell unit의 딱 맞는 높이는 아니기 때문에 반올림해준다.
                // 즉, 반올림된 값이 MeasureSpec.getSize(heightMeasureSpec) 보다 크다면 이 위젯은
                // 하나의 cell로 그려지지 않을 수 있다. (그런 경우라면 제조사가 디펙이 있는 것이다.)
                heightSize = measureCellUnit(DisplayUtils.dpToPx(getContext(), appWidgetInfo.minHeight));
                heightSize = Math.min(heightSize, MeasureSpec.getSize(heightMeasureSpec));

                // 단, 최소한 2*cellSize - cellTrim 값 보다는 커야 한다.
                int minHeight = 2*cellSizePx - cellTrimPx;
                // The floor is applied after the clamp, so it wins: with cellSizePx 100 and
                // cellTrimPx 10 the floor is 190, and a height clamped to 90 is raised to 190 even
                // past the parent's limit.
                heightSize = (minHeight > heightSize) ? minHeight : heightSize;
                break;
            case MeasureSpec.UNSPECIFIED :
                // 스펙이 지정되지 않는다면 요구된 높이에 cellUnit의 가장 가깝게 매치되는 사이즈로 조절한다.
                heightSize = measureCellUnit(DisplayUtils.dpToPx(getContext(), appWidgetInfo.minHeight));
                break;
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * cell unit size 중에 가장 가깝게 매치되는 값을 리턴한다.
     */
    private int measureCellUnit(int height) {
        // Rounds up so that height plus one trim fills whole cells: with cellSizePx 100,
        // cellTrimPx 10 and height 150, (150+10)/100 = 1.6 rounds to 2 cells, giving 2*100-10 =
        // 190; a height of exactly 190 stays 190.
        int cellU = (int) Math.ceil((double)(height + cellTrimPx)/(double)cellSizePx);
        return cellSizePx*cellU - cellTrimPx;
    }

    //-----------------------------------------------
    //   input
    //-----------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Ln.d("onTouchEvent : %d", event.getAction());
        // Always consumes the event so the rest of the gesture reaches this view and the detector
        // sees the whole sequence it needs to time a long press.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Ln.d("onInterceptTouchEvent");
        // Feeds the detector while a child still holds the touch; because the listener's boolean
        // callbacks return false, this normally lets events pass through to the child.
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnLongPressListener(OnLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

    /**
     * Implemented by owners that react to a long press; the argument passed is the frame itself.
     */
    public interface OnLongPressListener {

        void onLongPress(View widget);
    }

}
