/*
 * Shows a PatternView in a SecurityCheckFragment and passes each finished pattern to
 * onSecureInputListener as a string, or rejects it when it has fewer cells than PATTERN_MIN_COUNT.
 * A wrong answer marks the view Wrong, may change the title, and posts clearPatternRunnable to run
 * one second later. Starting a new pattern removes that pending clear, and clearing puts the
 * default title back. handler is created in onCreateView, so handleWrongInput and onPatternStart
 * depend on the view having been created.
 */
package com.peldatia.locker.security;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatia.locker.R;
import com.peldatia.locker.util.PatternUtils;
import com.peldatia.locker.widget.security.PatternView;

import java.util.List;

/**
 * pattern 비밀번호 입력을 처리 해 준다.
 * pattern 광선 처리 한다. 입력이 끝나면 OnPatternListener.onPatternDetected에서 입력값을 전달하고, 오답시 handleWrongInput으로 처리한다.
 *  
 */
public class PatternCheckFragment extends SecurityCheckFragment implements PatternView.OnPatternListener {
    private PatternView patternView; // pattern input view
    /**
     * If this is set before onViewCreated, it replaces the fragment itself as the PatternView
     * listener, and then onPatternDetected in this class no longer runs.
     */
    private PatternView.OnPatternListener onPatternListener;
    private Handler handler; // 지연 처리를 위한 handler

    /**
     * Kept in one field so the same instance can be posted to handler and later removed from it.
     */
    private Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public void setOnPatternListener(PatternView.OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareCreateView(inflater, container, savedInstanceState);

        handler = new Handler();

        // Setting 화면은 고정 레이아웃 사용
        View contentView;
        // Any viewType other than settings goes through inflateLayout with the layout name.
        switch (viewType) {
            case VIEW_TYPE_SETTINGS:
                contentView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_security_pattern_input_layout, null);
                break;
            default:
                contentView = inflateLayout("pattern_input_layout");
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        patternView = findViewFromTheme(view, "password_pattern");
        inputTitle = findViewFromTheme(view, "pattern_input_title");

        // A view supplied by findViewFromTheme wins; the R id is the fallback when it returns
        // null.
        if (patternView == null) {
            patternView = (PatternView) view.findViewById(R.id.password_pattern);
        }

        // 템플릿에서 지정하지 않았을경우 기본 view 사용
        if (inputTitle == null) {
            inputTitle = (TextView) view.findViewById(R.id.pattern_input_title);
        }
        setInputTitle(getString(R.string.pattern_input_title_text));

        if (onPatternListener != null) {
            patternView.setOnPatternListener(onPatternListener);
        } else {
            patternView.setOnPatternListener(this);
        }

        // Tactile feedback is on when the vibration preference has never been stored.
        patternView.setTactileFeedbackEnabled(getSharedPreferences().getBoolean("setting_security_vibration", true));
        // Settings always shows the drawn path. The user front hides it when
        // setting_security_visible_pattern is false. Any other view type keeps the view's own
        // mode.
        if (viewType == VIEW_TYPE_SETTINGS) {
            patternView.setInStealthMode(false);
        } else if (viewType == VIEW_TYPE_USER_FRONT) {
            // setting visible_pattern 보안 잠금 설정 미리보기에서는 기본값은 미리보기 설정 상태로 ...
            patternView.setInStealthMode(!getSharedPreferences().getBoolean("setting_security_visible_pattern", true));
        }
    }

    public PatternView getPatternView() {
        return patternView;
    }

    public void handleCorrectInput() {
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void handleWrongInput(int errorMessageResId) {
        // Wrong mode stays on screen until the delayed clear runs or the user starts a new
        // pattern.
        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);

        // 입력창 제목을 오답시 메시지를 보여주는 텍스트로 변경
        if (errorMessageResId > 0) {
            // A resource id of 0 or less keeps the current title.
            setInputTitle(getString(errorMessageResId));
        }

        // pattern 오답을 입력 후 1초 뒤 패턴 초기화
        handler.postDelayed(clearPatternRunnable, 1000);
    }

    @Override
    public void onPatternStart() {
        handler.removeCallbacks(clearPatternRunnable); // clear 대기중인 pattern을 제거
    }

    @Override
    public void onPatternCleared() {
        setInputTitle(getString(R.string.pattern_input_title_text)); // 오답 입력 처리 후 기본 텍스트를 출력하도록
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        // Cell 4개 미만이 입력 되면 오답으로 처리
        if (pattern.size() < PATTERN_MIN_COUNT) {
            // A pattern that is too short never reaches onSecureInputListener: it gets the retry
            // message and is cleared a second later.
            handleWrongInput(R.string.pattern_input_retry_text);
        } else {
            String patternString = PatternUtils.patternToString(pattern);

            // When no listener is set, a pattern that is long enough is dropped without any
            // reaction.
            if (onSecureInputListener != null) {
                onSecureInputListener.onInputCompleted(patternString);
            }
        }
    }

    public void clearPattern() {
        // Does nothing before onViewCreated has set patternView. onPatternCleared runs first to
        // restore the title, and then the cells are wiped.
        if (patternView != null) {
            onPatternCleared();
            patternView.clearPattern();
        }
    }
}
