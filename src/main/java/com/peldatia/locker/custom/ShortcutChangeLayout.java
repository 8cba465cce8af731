package com.peldatia.locker.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  ShortcutLayout 의 슬롯 아이콘들이 원호 모양으로 펼쳐지는 에니메이션 구현
 */
public class ShortcutChangeLayout extends FrameLayout implements TutorialLayout.Animatable {

    private View controller;
    private List<ViewGroup> slotList = new ArrayList<ViewGroup>();

    private List<Rect> expandedSlotRectList = new ArrayList<Rect>(); // 펼쳐졌을때의 슬롯 위치(1번 뷰 기준) 저장용 (1번 뷰 하부에 2-4번 뷰들이 위치)
    private Rect controllerRect;
    private boolean animatable = false;
    private Handler handler = new Handler();

    /**
     * 애니메이션 재생을 위한 변수
     */
    private long duration = 150; // 1-4번의 슬롯이 1번 뷰에서 펼쳐지는 전체 지속 시간(ms)
    private int frameCount = 100; // 해당 duration 에서 재생할 총 프레임 수
    /**
     * 1000 / 100 = 10 ms per frame. With duration 150 that is 15 moving steps after the first
     * frame.
     */
    private long updateDelay = 1000 / frameCount; // 프레임 1장 재생을 위한 지연 시간(ms)

    private long currentTime = 0; // 현재 재생 시간(ms)

    private Runnable shortcutExpander = new Runnable() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void run() {

            /**
             * 현재 시간에 맞는 각 슬롯 1 ~ 4 의 위치 표시
             * 2-4번 뷰들은 1번 뷰 하부에 원점이 모두 일치 하도록 배치 되어있다.
             * 2-4번 뷰가 펼쳐지는 예상 지점(도착지점)(expandedSlotRectList 에 저장)으로 부터 1번 뷰의 중심으로 부터 반경이 동일한
             * 원호를 따라서 이동 시켜 준다.
             */
            for (int i = 0; i < slotList.size(); i++) {

                View slot = slotList.get(i);

                /**
                 * 2-4번 뷰들이 원점에서 각각의 도착지점에 도달하기 위해서 로컬좌표계(2-4번 원점)에서 전역좌표계(1번 뷰 중심)으로 대응 시켜
                 * 회전운동 시킴
                 */
                Rect slotRect = expandedSlotRectList.get(i);
                Point endPoint = new Point(slotRect.centerX(), slotRect.centerY()); // 2-4번 뷰의 도착지점

                // Every slot's path starts from the first slot's center, because onLayout stacks
                // the other slots onto the first slot's bounds.
                Rect firstSlotRec = expandedSlotRectList.get(0);
                Point startPoint = new Point(firstSlotRec.centerX(), firstSlotRec.centerY()); // 2-4번 원점
                Point centerPoint = new Point(controllerRect.centerX(), controllerRect.centerY()); // 1번(컨트롤러) 중심

                // A single radius, the distance from the controller center to the first slot, is
                // used for all slots.
                int radius = (int) Math.sqrt(Math.pow(centerPoint.x - startPoint.x, 2) + Math.pow(centerPoint.y - startPoint.y, 2)); // 반지름
                // y is negated so the angles use math orientation while screen y grows downward.
                double endRadian = Math.atan2(-(endPoint.y - centerPoint.y), endPoint.x - centerPoint.x); // 2-4번 뷰가 펼쳐졌을 때의 radius(라디안)
                double startRadian = Math.atan2(-(startPoint.y - centerPoint.y), startPoint.x - centerPoint.x); // 2-4번 원점 radius(라디안)
                // Example: with a 90 degree difference, each frame moves 90 * 10 / 150 = 6
                // degrees. The first slot's end equals its start, so it never moves.
                double moveRadian = (startRadian - endRadian) * ((double) updateDelay / duration); // 해당 시간에 이동시키기 위한 라디안

                // The angle moves from startRadian toward endRadian, decreasing when the end lies
                // at a smaller angle and increasing when it lies at a larger one.
                double currentRadian = startRadian - ((int) (currentTime / updateDelay)) * moveRadian; // 해당 시간에 맞는 라디안

                int newX = centerPoint.x + (int) (radius * Math.cos(currentRadian));
                int newY = centerPoint.y - (int) (radius * Math.sin(currentRadian));

                /**
                 * 아이콘 표시를 이동을 위해 새로운 위치를 대입
                 */
                slot.setTranslationX(newX - startPoint.x);
                slot.setTranslationY(newY - startPoint.y);
                slot.setVisibility(View.VISIBLE);
            }

            currentTime = currentTime + updateDelay;

            // The frame at currentTime == duration is still drawn so the slots land on their end
            // positions.
            if (currentTime <= duration) {
                handler.postDelayed(this, updateDelay);
            } else {
                currentTime = 0; // 재사용을 위해 초기화
            }

        }
    };

    public ShortcutChangeLayout(Context context) {
        super(context);
    }

    public ShortcutChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutChangeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are re-sorted on every inflate. The controller is matched by id, and every
        // other child is cast to ViewGroup.
        controller = null;
        slotList.clear();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == R.id.controller_circle) {
                controller = child;
            } else {
                slotList.add((ViewGroup) child);
            }
        }

        animatable = LockerApplication.isAnimatable(); // 해당 애니메이션을 동작 시킬 수 있는 OS 인지 판단해서 그렇지 않으면 기본동작만 수행

        init();
    }

    /**
     *  첫 로딩시 배치
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Slot 들 뷰 모두 Controller 아래로 표시
        if (!animatable) {
            return;
        }

        if (controllerRect == null) {
            View controller = findViewById(R.id.controller_circle);
            controllerRect = new Rect(controller.getLeft(), controller.getTop(), controller.getRight(), controller.getBottom());
        }

        // The expanded rectangles are captured only once, from the XML layout, before the slots
        // are stacked below. They follow the same child order as slotList, so index i matches in
        // both lists.
        if (expandedSlotRectList.isEmpty()) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getId() != R.id.controller_circle) {
                    expandedSlotRectList.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
                }
            }
        }

        // Child 1 is treated as the first slot, and every child from index 2 on is laid out on top
        // of it. This relies on the controller being child 0.
        View firstSlot = getChildAt(1);
        for (int i = 2; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(firstSlot.getLeft(), firstSlot.getTop(), firstSlot.getRight(), firstSlot.getBottom());
        }
    }

    @Override
    public void init() {
        if (!animatable) {
            return;
        }

        // Cancels any running expansion before resetting, so restarting does not leave two loops
        // posting frames.
        handler.removeCallbacks(shortcutExpander);
        currentTime = 0;
        controller.setVisibility(VISIBLE);
        for(View view : slotList){
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void startTutorialAnimation(long offsetMilli) {
        init();

        if (!animatable) {
            return;
        }

        // offsetMilli 는 사용하지 않고 처음부터 재생
        shortcutExpander.run();
    }
}
