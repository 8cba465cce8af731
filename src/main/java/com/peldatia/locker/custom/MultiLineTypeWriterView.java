/*
 * Shows multi-line text as a vertical stack of SingleLineTypeWriterView children that type out one
 * after another. init splits the text attribute on newlines into textList, and after inflation
 * each entry becomes a child. Once a child is laid out and found to wrap, it keeps only its first
 * visual line and the rest goes into a new child right after it, until each child holds one visual
 * line. startTypeAnimation hides every child and chains their animations by index, each line
 * starting the next at nextLineStartRatio, and tells the listener when the last line ends.
 */
package com.peldatia.locker.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.peldatia.locker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * SingleLineTypeWriterView 를 여러개 한번에 생성해서 타이핑 애니메이션 효과를 보여주기 위한 클래스
 */
public class MultiLineTypeWriterView extends LinearLayout {

    /**
     * Pixel size, applied to each line with COMPLEX_UNIT_PX; from attributes it is read as a
     * dimension converted to pixels.
     */
    private int textSize = 20;
    private int textColor = Color.WHITE;
    private Typeface typeface;
    /**
     * Handed to every line as its notiRatio: the fraction of a line's progress at which the next
     * line starts.
     */
    private float nextLineStartRatio = 0.5f;
    /**
     * Pixel top margin placed above each line after the first.
     */
    private int lineSpacing = 10;
    private String text;
    /**
     * Starts empty, so without a text attribute no lines are added.
     */
    private List<String> textList = new ArrayList<String>();

    private TypeAnimationListener typeAnimationListener;

    public MultiLineTypeWriterView(Context context) {
        super(context);
        init(context, null);
    }

    public MultiLineTypeWriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.MultiLineTypeWriterView);

            text = typeArray.getString(R.styleable.MultiLineTypeWriterView_text);
            if (TextUtils.isEmpty(text)) {
                text = typeArray.getNonResourceString(R.styleable.MultiLineTypeWriterView_text);
            }
            textSize = typeArray.getDimensionPixelSize(R.styleable.MultiLineTypeWriterView_textSize, 20);
            textColor = typeArray.getColor(R.styleable.MultiLineTypeWriterView_textColor, Color.WHITE);

            String typefaceString = typeArray.getString(R.styleable.MultiLineTypeWriterView_typeface);
            if (!TextUtils.isEmpty(typefaceString)) {
                // The attribute value is used as a font path inside the app's assets.
                typeface = Typeface.createFromAsset(getContext().getAssets(), typefaceString);
            }

            nextLineStartRatio = typeArray.getFloat(R.styleable.MultiLineTypeWriterView_nextLineStartRatio, 0.5f);
            lineSpacing = typeArray.getDimensionPixelSize(R.styleable.MultiLineTypeWriterView_lineSpacing, 10);

            typeArray.recycle();

            if (!TextUtils.isEmpty(text)) {
                // Splits only on newline characters, so "ab", a newline, then "cd" gives two
                // lines; a line too long for the width is split later, at layout.
                textList = Arrays.asList(StringUtils.delimitedListToStringArray(text, "\n"));
            }
        }
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addSingleLineTypeWriters();
    }

    /**
     * Has no effect; lines take their typeface only from the typeface attribute read in init.
     */
    public void setTypeface(Typeface tf) {
        // nothing
    }

    private void addSingleLineTypeWriters() {
        int position = 0;
        for (String text : textList) {
            addSingleLineTypeWriter(text, position++);
        }
    }

    /*
    한줄 타자기 뷰 추가
     */
    private void addSingleLineTypeWriter(final String text, final int position) {
        final SingleLineTypeWriterView typeWriterView = new SingleLineTypeWriterView(getContext());
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only the child at position 0 gets no top margin; wrapped remainders are inserted after
        // their line, so they always get the margin.
        if (position != 0) {
            layoutParams.topMargin = lineSpacing;
        }
        typeWriterView.setLayoutParams(layoutParams);
        typeWriterView.setTextColor(textColor);
        typeWriterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        typeWriterView.setTypeface(typeface);
        typeWriterView.setText(text);
        typeWriterView.setVisibility(VISIBLE);

        addView(typeWriterView, position);

        typeWriterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lineCount = typeWriterView.getLineCount();
                if (lineCount > 1) {
                    int nextLineIndex = typeWriterView.getLayout().getLineStart(1);
                    typeWriterView.setText(text.substring(0, nextLineIndex));

                    addSingleLineTypeWriter(text.substring(nextLineIndex, text.length()),
                            indexOfChild(typeWriterView) + 1);
                }
                // The listener is removed after one pass so later layouts do not split the line
                // again; the removal method has a different name before Jelly Bean.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    typeWriterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    typeWriterView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /*
    타자기 효과 애니메이션 에니메이션 리스너 설정
     */
    public void setTypeAnimationListener(TypeAnimationListener listener) {
        this.typeAnimationListener = listener;
    }

    /*
    타자기 효과 애니메이션 시작
     */
    public void startTypeAnimation() {

        if (typeAnimationListener != null) {
            typeAnimationListener.beforeAnimationStart();
        }

        // Hiding every line first lets each one appear only when its own animation starts.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(INVISIBLE);
        }

        setVisibility(VISIBLE);

        startGroupTypeAnimation(0);
    }

    /*
    다음 행에 대한 타자기효과 애니메이션 시작
     */
    private void startGroupTypeAnimation(final int childIndex) {

        // getChildAt returns null past the last child, which ends the chain and reports
        // afterAnimationEnd once the last line has ended.
        final SingleLineTypeWriterView child = (SingleLineTypeWriterView) getChildAt(childIndex);

        if (child == null) {
            if (typeAnimationListener != null) {
                typeAnimationListener.afterAnimationEnd();
            }
        } else {
            // Set on each run, overriding any notiRatio the child already had.
            child.setNotiRatio(nextLineStartRatio);
            child.setVisibility(VISIBLE);
            child.startTypeAnimation(new SingleLineTypeWriterView.TypeAnimationListener() {
                @Override
                public void beforeAnimationStart() {
                    // nothing
                }

                @Override
                public void afterAssignedProgressRatio() {
                    // The next line starts once this line reaches nextLineStartRatio, so
                    // consecutive lines overlap in time. The overall end is reported only when the
                    // last line ends.
                    if (getChildAt(childIndex + 1) != null) {
                        startGroupTypeAnimation(childIndex + 1);
                    }
                }

                @Override
                public void afterAnimationEnd() {
                    // For every line but the last this does nothing, as the next line was already
                    // started from afterAssignedProgressRatio.
                    if (getChildAt(childIndex + 1) == null) {
                        startGroupTypeAnimation(childIndex + 1);
                    }
                }
            });
        }
    }

    /**
     * 타자기 효과 애니메이션 수행 상태 통지 리스너
     */
    public interface TypeAnimationListener {

        /**
         * Called once per startTypeAnimation, before the lines are hidden.
         */
        public void beforeAnimationStart();

        /**
         * Called once, when the last line's animation has ended; with no children it is called
         * right away.
         */
        public void afterAnimationEnd();
    }
}
