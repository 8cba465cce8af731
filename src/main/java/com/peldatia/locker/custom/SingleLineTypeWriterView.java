package com.peldatia.locker.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.peldatia.locker.R;

import roboguice.util.Ln;

/**
 * TextView 를 생속받아 한줄 행에 대한 타자기 효과를 낼 수 있도록 만든 클래스
 */
public class SingleLineTypeWriterView extends TextView {

    private static int DEFAULT_MOVE_DELAY = 10; // 효과 애니메이션 한단계 지연 간격(ms)
    private static float DEFAULT_NOTI_RATIO = 0.5f; // progressRatio 이 값을 넘을 때 한차례 Notification

    private Typeface typeface;
    private TypeAnimationListener typeAnimationListener; // 애니메이션 상태 리스너
    private int updatePixelWidth = 30; // 1회 그라데이션 시작좌표 이동 거리(px 값)
    private int moveDelay = DEFAULT_MOVE_DELAY; // 그라데이션 애니메이션 한단계 지연 간격(ms)
    private Handler handler = new Handler(); // 타자기 애니메이션용 핸들러
    private float notiRatio = DEFAULT_NOTI_RATIO; // 특정 progressRatio 값을 세팅해놓으면 그 비율에 도달하면 Listener 의 afterAssignedProgressRatio 메소드 호출(한번만)

    private float gradationStartX; // 그라데이션 시작점
    private float textWidth; // 총 텍스트 폭
    private float gradationWidth; // 그레디에이션 폭
    private float animationWidth; // 애니메이션 처리를 위한 실제 루프폭
    private float moveLimit; // 애니메이션 좌측으로 이동 제한
    private int defaultColor;
    private int colors[];
    private float positions[];
    private Shader shader;

    private float progressRatio = 0; // 현재 애니메이션 진행 상태 비율(0~1)
    private boolean progressRateNotified = false; // notiRatio 한번만 Notify 하도록

    public SingleLineTypeWriterView(Context context) {
        super(context);
    }

    public SingleLineTypeWriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttribute(attrs);
    }

    public SingleLineTypeWriterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttribute(attrs);
    }

    /**
     * Only the constructors that take attrs read these.
     */
    private void initAttribute(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.SingleLineTypeWriterView);

            moveDelay = typeArray.getInt(R.styleable.SingleLineTypeWriterView_moveDelay, DEFAULT_MOVE_DELAY);
            notiRatio = typeArray.getFloat(R.styleable.SingleLineTypeWriterView_notiRatio, DEFAULT_NOTI_RATIO);

            String typeFaceString = typeArray.getString(R.styleable.SingleLineTypeWriterView_typeface);

            if (!TextUtils.isEmpty(typeFaceString)) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), typeFaceString);
                setTypeface(typeface);
            }

            typeArray.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /*
    타자기 애니메이션 실행. 애니메이션 동작시 그라데이션 시작좌표부터 1회 updatePixelWidth 만큼의 폭을 시작좌표로 이동시킴
     */
    public void startTypeAnimation(TypeAnimationListener listener) {
        prepareTypeAnimation();

        typeAnimationListener = listener;
        if (typeAnimationListener != null) {
            typeAnimationListener.beforeAnimationStart();
        }
        gradationStartX = textWidth; // 그라데이션 시작지점부터 처리 (-texWidth 부터가 아닌)
        handler.removeCallbacks(characterAdder);
        handler.postDelayed(characterAdder, moveDelay);
    }

    private void prepareTypeAnimation() {
        defaultColor = getCurrentTextColor();

        textWidth = getPaint().measureText(getText(), 0, getText().length()); // 스트링 폭 측정
        gradationWidth = getTextSize(); // 그라디언트 폭(폰트 사이즈)

        // The gradient spans from -textWidth to 2 * textWidth, which is 3 * textWidth wide, so
        // positions are divided by animationWidth.
        animationWidth = textWidth * 3;

        // Text color up to the begin position, then transparent. The edge moves right to reveal
        // characters.
        colors = new int[]{defaultColor, defaultColor, 0x00000000, 0x00000000};
        positions = new float[]{0f, 0f, 0f, 1f};

        shader = new LinearGradient(-textWidth, 0, textWidth * 2, 0, colors, positions, Shader.TileMode.CLAMP); // 처음 테두리 안보이게 하기 위해 -textWidth 에서 부터 시작

        // Gradient x = 2 * textWidth is the text's right edge in gradient space, so the loop stops
        // once the start passes it.
        moveLimit = textWidth * 2; // 더이상 그라디언트를 좌로 이동시키는 좌표 제한

        // 그라디언트 시작 좌표
        gradationStartX = textWidth; // 그라데이션 시작지점부터 처리 (-texWidth 부터가 아닌)

        // Resetting here lets the same view be animated again and notify again.
        progressRatio = 0;
        progressRateNotified = false;

        setVisibility(View.VISIBLE);
    }

    /*
    그라데이션 애니메이션 지연 시간 설정
     */
    public void setMoveDelay(int millis) {
        moveDelay = millis;
    }

    /*
    notiRatio 설정
     */
    public void setNotiRatio(float endProgressRatio) {
        this.notiRatio = endProgressRatio;
    }

    /*
    텍스트 페인트에 그라데이션 적용
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // Set on every draw so the latest shader built by characterAdder is used.
        paint.setShader(shader);
        super.onDraw(canvas);
    }

    /**
     * 반복 그라디언트 폭 갱신. updatePixelWidth 만큼 moveDelay 주기로 계속 호출됨
     */
    private Runnable characterAdder = new Runnable() {
        public void run() {

            // Example: textWidth 100, step 30. Start values run 130, 160, 190, 220, and it stops
            // after 220 (>= moveLimit 200).
            gradationStartX += updatePixelWidth; // updatePixelWidth 만큼 증가

            float beginPosition = gradationStartX / animationWidth;
            // endPosition is clamped to 1 because gradient stops must stay within 0 to 1.
            float endPosition = (gradationStartX + gradationWidth) / animationWidth; // 실제 글자 폭 너머의 영역까지 애니메이션으로 처리
            if (endPosition > 1) {
                endPosition = 1f;
            }

            positions = new float[]{
                    0f,
                    beginPosition,
                    endPosition,
                    1f
            };

            // x 좌표 -textWidth 에서 2 배 폭 까지 그라데이션 적용
            shader = new LinearGradient(-textWidth, 0, textWidth * 2, 0, colors, positions, Shader.TileMode.CLAMP);
            invalidate();

            // 0 while the edge is at the text start, and 1 when it reaches the text end. In the
            // example, the ratios are 0.3, 0.6, 0.9, then 1.
            progressRatio = (gradationStartX - textWidth) / textWidth;
            if (progressRatio > 1) {
                progressRatio = 1;
            }

            // Fires at most once and never on ratio 1. A ratio not reported by then (a notiRatio of
            // 1, or a short line that jumps to 1) is reported at the end, before afterAnimationEnd.
            if (typeAnimationListener != null && !progressRateNotified && progressRatio != 1 && progressRatio >= notiRatio) {
                typeAnimationListener.afterAssignedProgressRatio();
                progressRateNotified = true;

                Ln.d("progressRatio : " + progressRatio + ", notiRatio : " + notiRatio + ", under 1");
            }

            if (gradationStartX < moveLimit) {
                handler.postDelayed(characterAdder, moveDelay); // moveDelay(ms) 후에 또 다시 호출
            } else { // 타자기효과 에니메이션 끝났을 때의 처리

                if (typeAnimationListener != null) {

                    if (!progressRateNotified) {
                        typeAnimationListener.afterAssignedProgressRatio();
                        progressRateNotified = true;

                        Ln.d("progressRatio : " + progressRatio + ", notiRatio : " + notiRatio + " end");
                    }

                    typeAnimationListener.afterAnimationEnd();
                }
            }
        }
    };

    /**
     * 한줄 타자기 애니메이션 수행 상태 통지 리스너
     */
    public interface TypeAnimationListener {

        public void beforeAnimationStart();

        public void afterAssignedProgressRatio();

        public void afterAnimationEnd();
    }
}
