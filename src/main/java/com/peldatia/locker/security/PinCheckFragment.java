package com.peldatia.locker.security;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldatia.locker.R;
import com.peldatia.locker.widget.security.NumpadLayout;

import roboguice.util.Ln;

/**
 * 비밀번호 입력을 처리한다. keypad를 통한 input 광선 처리
 * 비밀번호 입력값은 각 key touchDown & up 이벤트를 이용하여 input 버튼을 노출시켜 주고 내부 비밀번호 스트링 버퍼에 입력값을 추가해준다.
 * 비밀번호 자릿수가 모두 채워질 떄 완료/취소/삭제 버튼은 처리를 하도록 한다.
 * 완료/취소/삭제 이벤트는 OnSecureInputListener 인터페이스로 전달해준다.
 * 오답시 handleWrongInput 메소드를 통해 오답처리를 할 수 있다.
 *
 */
public class PinCheckFragment extends SecurityCheckFragment {
    /**
     * Number of digits that completes entry. It also bounds the checkbox indices used.
     */
    private static final int PASSWORD_LENGTH = 4;
    /**
     * Negative values sent by the keypad for cancel and backspace. Digits are 0 to 9.
     */
    private static final int KEYPAD_CANCEL = -1;
    private static final int KEYPAD_BACKSPACE = -2;

    private ViewGroup inputBox; // pin input box (CheckBox[])
    private NumpadLayout numpad; // pin input keypad
    /**
     * Always equals inputPin.length() and the number of checked boxes.
     */
    private int currentDigitIndex = 0;  // input digit index
    private StringBuilder inputPin = new StringBuilder(); // input pin string

    /**
     * Unchecks every box and empties the buffer. It is skipped entirely if the view is not set up.
     */
    private Runnable clearPinRunnable = new Runnable() {
        @Override
        public void run() {
            // clear
            if (inputBox != null) {
                // input box 체크 해제
                for (int i = 0; i < inputBox.getChildCount(); i++) {
                    CheckBox num = (CheckBox) inputBox.getChildAt(i);
                    num.setChecked(false);
                }

                // input digit index 값을 0으로
                currentDigitIndex = 0;

                // input pin 버퍼 초기화
                inputPin.delete(0, inputPin.length());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.prepareCreateView(inflater, container, savedInstanceState);

        // Setting 화면은 고정 레이아웃 사용
        View contentView;
        switch (viewType) {
            case VIEW_TYPE_SETTINGS:
                contentView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_security_pin_input_layout, null);
                break;
            default:
                contentView = inflateLayout("pin_input_layout");
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        numpad = findViewFromTheme(view, "password_keypad");
        inputBox = findViewFromTheme(view, "password_pin_box");
        inputTitle = findViewFromTheme(view, "pin_input_title");

        if (numpad == null) {
            numpad = (NumpadLayout) view.findViewById(R.id.password_keypad);
        }

        if (inputBox == null) {
            inputBox = (ViewGroup) view.findViewById(R.id.password_pin_box);
        }

        // 템플릿에서 지정하지 않았을경우 기본 view 사용
        if (inputTitle == null) {
            inputTitle = (TextView) view.findViewById(R.id.pin_input_title);
        }
        setInputTitle(getString(R.string.pin_input_title_text));

        // keypad 입력 이벤트 처리
        numpad.setOnNumberClickListener(new NumpadLayout.OnNumberClickListener() {
            @Override
            public void onNumberTouchDown(int clickedNumber) {
                handleDigitTouchDown(clickedNumber);
            }

            @Override
            public void onNumberTouchUp() {
                handleDigitTouchUp();
            }
        });

        // Haptic feedback and vibrate() both default to on for the same key.
        boolean useHaptic = getSharedPreferences().getBoolean("setting_security_vibration", true);
        numpad.setEnableHapticFeedback(useHaptic);
    }

    /**
     * 비밀번호 입력에 필요한 keypad tocuhDown 값을 처리해서 값에 따라 다른 프로세스를 실행해준다.
     * input pin거 4자리가 아닐 경우에는 자릿수 만큼 체크박스를 능동적으로 처리해주고 내부 inputPin string buffer에 입력값을 추가해준다.
     *
     * @param number 숫자 or 취소/삭제 버튼
     */
    public void handleDigitTouchDown(int number) {
        try {
            // 닫기 버튼 클릭시 취소 처리
            if (number == KEYPAD_CANCEL) {
                if (onSecureInputListener != null) {
                    onSecureInputListener.onInputCanceled();
                }
                return;
            }

            // 백스페이스를 눌렀는데 입력값이 없거나 이미 모두 입력되었으면 return
            if ((number == KEYPAD_BACKSPACE && currentDigitIndex == 0) || currentDigitIndex >= PASSWORD_LENGTH) {
                return;
            }

            // 삭제 처리
            if (number == KEYPAD_BACKSPACE) {
                // Decrement first, so the index points at the last filled slot. For example, index
                // 3 becomes 2, which unchecks box 2 and deletes character 2.
                currentDigitIndex--;
                // 체크박스 체크 해제
                CheckBox num = (CheckBox) inputBox.getChildAt(currentDigitIndex);
                num.setChecked(false);
                inputPin.deleteCharAt(currentDigitIndex);
                return;
            }
            // 현재 자리의 checkbox 체크
            CheckBox currentDigit = (CheckBox) inputBox.getChildAt(currentDigitIndex);
            currentDigit.setChecked(true);

            // 나머지 숫자일경우 버퍼에 추가하고 currentdigitindex ++
            inputPin.append(number);
            currentDigitIndex++;
            if (currentDigitIndex < PASSWORD_LENGTH) {
                return;
            }
        } catch (Exception e) {
            // error 발생시 input 버퍼와 checkbox reset
            Ln.e(e);
            clearPinInputBox();
            if (onSecureInputListener != null) {
                onSecureInputListener.onInputCanceled();
            }
        }
    }

    /**
     * Digit Up 이벤트에서 입력값의 길이가 4가 되면 처리해달라고 delegate 해준다.
     */
    public void handleDigitTouchUp() {
        try {
            // Completion is reported on touch-up, not touch-down, so the 4th box is shown checked
            // first.
            if (onSecureInputListener != null && inputPin.length() == PASSWORD_LENGTH) {
                onSecureInputListener.onInputCompleted(inputPin.toString());
                // 본체에서 처리가 끝났으면 버퍼 초기화
                inputPin.delete(0, inputPin.length());
            }
        } catch (Exception e) {
            // error 발생시 input 버퍼와 checkbox reset
            Ln.e(e);
            clearPinInputBox();

            if (onSecureInputListener != null) {
                onSecureInputListener.onInputCanceled();
            }
        }
    }

    @Override
    public void handleWrongInput(int errorMessageResId) {
        // Clearing is delayed by 100 ms, so the last check stays visible while the shake runs.
        clearPinInputBox();
        inputBox.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));

        // Vibrates for 500 ms when the vibration preference is on (the default).
        vibrate(500);

        //보안잠금 입력 오류 처리
        setInputTitle(getString(errorMessageResId));
    }

    public void clearPinInputBox() {
        clearPinInputBox(true);
    }

    /**
     * 내부에 입력되어있는 input pin과 checkbox를 초기화 해 준다.
     */
    public void clearPinInputBox(boolean delay) {
        // The delayed path posts to a Handler on the calling thread's Looper. The immediate path
        // runs on the spot.
        if (delay) {
            Handler handler = new Handler();
            handler.postDelayed(clearPinRunnable, 100);
        } else {
            clearPinRunnable.run();
        }
    }

    private void vibrate(long ms) {
        // Defaults to on, like the keypad's haptic setting.
        boolean useHaptic = getSharedPreferences().getBoolean("setting_security_vibration", true);

        if (useHaptic) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(ms);
        }
    }
}
