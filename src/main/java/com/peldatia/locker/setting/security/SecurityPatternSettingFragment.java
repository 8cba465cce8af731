/*
 * Walks the user through setting a lock-screen pattern in two rounds: draw it, then redraw it to
 * confirm. The pattern is saved once both drawings match. A child PatternCheckFragment hosts the
 * drawing view and reports strokes back through the pattern listener, and each result picks one of
 * six button layouts through setButtons. serializedPattern holds the first drawing between rounds,
 * and an empty value means the user is still on the first round. Confirming encrypts and stores
 * the pattern, fires a settings event and opens a send dialog; its send button mails the pattern
 * text with a JPEG capture of the view, and then the parent listener is told of the change.
 */
package com.peldatia.locker.setting.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.security.OnSecureInputListener;
import com.peldatia.locker.security.PatternCheckFragment;
import com.peldatia.locker.security.SecurityCheckFragment;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.setting.OnSettingChangeListener;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.CryptoUtils;
import com.peldatia.locker.util.PatternUtils;
import com.peldatia.locker.widget.security.PatternView;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class SecurityPatternSettingFragment extends LockScreenSettingFragment implements View.OnClickListener, PatternView.OnPatternListener, OnSecureInputListener {

    /**
     * Screen states passed to setButtons; each value decides which of the four buttons show, which
     * can be pressed, and which title text appears.
     */
    private static final int ACTION_RESET = 0;
    private static final int ACTION_WRONG = 1;
    private static final int ACTION_CONTINUE = 2;
    private static final int ACTION_CONFIRM = 3;
    private static final int ACTION_CONFIRM_WRONG = 4;
    private static final int ACTION_COMPLETE = 5;
    @InjectView(R.id.button_cancel)
    private Button cancelButton;
    @InjectView(R.id.button_continue)
    private Button continueButton;
    @InjectView(R.id.button_confirm)
    private Button confirmButton;
    @InjectView(R.id.button_retry)
    private Button retryButton;
    /**
     * String form of the first valid drawing; null or empty means the first round is still open,
     * and retry resets it to null.
     */
    private String serializedPattern;
    @Inject
    private FragmentManager fragmentManager;
    @Inject
    private EventManager eventManager;
    /**
     * buttons and buttonsEnableStatus are parallel lists: index i of the status list holds the
     * enabled flag saved for index i of the buttons list.
     */
    private List<Button> buttons = new ArrayList<Button>();
    private List<Boolean> buttonsEnableStatus = new ArrayList<Boolean>();
    private SharedPreferences sharedPreferences;
    private SecuritySendDialog securitySendDialog;

    private PatternCheckFragment patternCheckFragment;

    private OnSettingChangeListener onSettingChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_security_pattern, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = new Bundle();
        args.putInt(SecurityCheckFragment.PARAM_VIEW_TYPE, SecurityCheckFragment.VIEW_TYPE_SETTINGS);
        // The child is added into the pattern_setting container and later looked up by that id, so
        // the getters below return null until the transaction has run and the child exists.
        PatternCheckFragment patternCheckFragment = (PatternCheckFragment) Fragment.instantiate(getActivity(), PatternCheckFragment.class.getName(), args);
        patternCheckFragment.setOnPatternListener(this);
        fragmentManager.beginTransaction().add(R.id.pattern_setting, patternCheckFragment).commit();
        setButtonOnClickListener();
        createPatternSendDialog();
    }

    private PatternView getPatternView() {
        PatternCheckFragment patternCheckFragment = getPatternCheckFragment();
        return patternCheckFragment != null ? patternCheckFragment.getPatternView() : null;
    }

    private PatternCheckFragment getPatternCheckFragment() {
        return (PatternCheckFragment) fragmentManager.findFragmentById(R.id.pattern_setting);
    }

    /**
     * Fixes the order cancel, continue, confirm, retry, which setEnableButton relies on when it
     * restores flags by index.
     */
    private void setButtonOnClickListener() {
        buttons.add(cancelButton);
        buttons.add(continueButton);
        buttons.add(confirmButton);
        buttons.add(retryButton);
        for (Button button : buttons) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Passing false snapshots each button's enabled flag and then disables all of them while a
     * stroke is in progress; passing true restores those flags by index, so it must follow a false
     * call that filled the snapshot.
     */
    private void setEnableButton(boolean isEnable) {
        if (!isEnable) {
            buttonsEnableStatus.clear();
            for (Button button : buttons) {
                buttonsEnableStatus.add(button.isEnabled());
                button.setEnabled(false);
            }
        } else {
            for (int idx = 0; idx < buttons.size(); idx++) {
                Button button = buttons.get(idx);
                button.setEnabled(buttonsEnableStatus.get(idx));
            }
        }
    }

    private void setVisibilityButton(Button button, int visibility, boolean enabled) {
        button.setVisibility(visibility);
        button.setEnabled(enabled);
    }

    /**
     * Continue is visible but disabled after a wrong first drawing, and confirm stays visible but
     * disabled until the second drawing matches, so neither step can be skipped; an action value
     * outside the six constants changes nothing.
     */
    private void setButtons(int action) {
        switch (action) {
            case ACTION_RESET:
                setVisibilityButton(cancelButton, View.VISIBLE, true);
                setVisibilityButton(continueButton, View.VISIBLE, false);
                setVisibilityButton(confirmButton, View.GONE, true);
                setVisibilityButton(retryButton, View.GONE, true);
                setInputTitle(getString(R.string.pattern_input_title_text));
                break;
            case ACTION_WRONG:
                setVisibilityButton(cancelButton, View.GONE, true);
                setVisibilityButton(continueButton, View.VISIBLE, false);
                setVisibilityButton(confirmButton, View.GONE, true);
                setVisibilityButton(retryButton, View.VISIBLE, true);
                // The wrong-text resource is formatted with the minimum cell count, so the message
                // can name the required length.
                setInputTitle(getString(R.string.pattern_input_wrong_text, SecurityCheckFragment.PATTERN_MIN_COUNT));
                break;
            case ACTION_CONTINUE:
                setVisibilityButton(cancelButton, View.GONE, true);
                setVisibilityButton(continueButton, View.VISIBLE, true);
                setVisibilityButton(confirmButton, View.GONE, true);
                setVisibilityButton(retryButton, View.VISIBLE, true);
                setInputTitle(getString(R.string.pattern_input_recorded_text));
                break;
            case ACTION_CONFIRM:
                setVisibilityButton(cancelButton, View.VISIBLE, true);
                setVisibilityButton(continueButton, View.GONE, false);
                setVisibilityButton(confirmButton, View.VISIBLE, false);
                setVisibilityButton(retryButton, View.GONE, true);
                setInputTitle(getString(R.string.pattern_input_confirm_text));
                break;
            case ACTION_CONFIRM_WRONG:
                setVisibilityButton(cancelButton, View.VISIBLE, true);
                setVisibilityButton(continueButton, View.GONE, false);
                setVisibilityButton(confirmButton, View.VISIBLE, false);
                setVisibilityButton(retryButton, View.GONE, true);
                setInputTitle(getString(R.string.pattern_input_retry_text));
                break;
            case ACTION_COMPLETE:
                setVisibilityButton(cancelButton, View.VISIBLE, true);
                setVisibilityButton(continueButton, View.GONE, false);
                setVisibilityButton(confirmButton, View.VISIBLE, true);
                setVisibilityButton(retryButton, View.GONE, true);
                setInputTitle(getString(R.string.pattern_input_complete_text));
                break;
        }
    }

    private void setInputTitle(String text) {
        // Does nothing when the child fragment is not attached yet.
        if (getPatternCheckFragment() != null) {
            getPatternCheckFragment().setInputTitle(text);
        }
    }

    /**
     * Reached only for drawings shorter than the minimum; the round is told apart by
     * serializedPattern, so a short first drawing offers retry, while a short confirming drawing
     * keeps the stored pattern and stays on the confirm step.
     */
    private void handleWrongPattern(List<PatternView.Cell> pattern) {
        if (getPatternView() != null) {
            getPatternView().setDisplayMode(PatternView.DisplayMode.Wrong);
            if (TextUtils.isEmpty(serializedPattern)) {
                setButtons(ACTION_WRONG);
            } else {
                setButtons(ACTION_CONFIRM_WRONG);
            }
        }
    }

    private void handleCorrectPattern(List<PatternView.Cell> pattern) {
        if (getPatternView() != null) {
            if (TextUtils.isEmpty(serializedPattern)) {
                // First round: the drawing is kept and the view locked until the user presses
                // continue or retry.
                serializedPattern = PatternUtils.patternToString(pattern);
                getPatternView().setEnabled(false);
                setButtons(ACTION_CONTINUE);
            } else if (!serializedPattern.equals(PatternUtils.patternToString(pattern))) {
                getPatternView().setDisplayMode(PatternView.DisplayMode.Wrong);
                setButtons(ACTION_CONFIRM_WRONG);
            } else {
                // Match: the view is locked, and only now does setButtons enable confirm.
                getPatternView().setDisplayMode(PatternView.DisplayMode.Correct);
                getPatternView().setEnabled(false);
                setButtons(ACTION_COMPLETE);
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Clicks are ignored while the child pattern view is unavailable.
        if (getPatternView() != null) {
            if (view == cancelButton) {
                onInputCanceled();
            } else if (view == continueButton) {
                // serializedPattern is kept, so the next drawing is checked against it.
                getPatternView().clearPattern();
                getPatternView().setEnabled(true);
                setButtons(ACTION_CONFIRM);
            } else if (view == confirmButton) {
                onInputCompleted(serializedPattern);
            } else if (view == retryButton) {
                getPatternView().clearPattern();
                getPatternView().setEnabled(true);
                setButtons(ACTION_RESET);
                // Clearing the stored pattern sends the next drawing back to the first round.
                serializedPattern = null;
            }
        }
    }

    @Override
    public void onPatternStart() {
        // Buttons stay disabled for the whole stroke, so a click cannot change state mid-drawing.
        setEnableButton(false);
        setInputTitle(getString(R.string.pattern_input_draw_text));
    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        // Restores the pre-stroke flags first, because the handlers below then overwrite them with
        // the new state's flags; the reverse order would undo the new state.
        setEnableButton(true);
        // Example: if PATTERN_MIN_COUNT were 4, a three-cell drawing would go to
        // handleWrongPattern and a four-cell drawing to handleCorrectPattern.
        if (pattern.size() < SecurityCheckFragment.PATTERN_MIN_COUNT) {
            handleWrongPattern(pattern);
        } else {
            handleCorrectPattern(pattern);
        }
    }

    @Override
    public void onInputCompleted(String inputPattern) {
        try {
            // Called from the confirm button with serializedPattern. The type is stored under
            // setting_security_type and the encrypted value under the key PATTERN, and commit
            // writes both before the event fires.
            String encryptedSerializedPattern = CryptoUtils.encryptPin(getActivity(), inputPattern);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("setting_security_type", SecurityType.PATTERN.name());
            editor.putString(SecurityType.PATTERN.name(), encryptedSerializedPattern);
            editor.commit();
            eventManager.fire(new OnThemeSettingChangedEvent(1));

            // 패턴을 이메일로 전송
            synchronized (this) {
                // The tag lookup keeps a second confirm click from showing the dialog again while
                // it is attached; if any step above throws, the exception is logged and no dialog
                // is shown.
                if (fragmentManager.findFragmentByTag(SecurityPatternSettingFragment.class.getName()) == null) {
                    securitySendDialog.show(fragmentManager, SecurityPatternSettingFragment.class.getName());
                }
            }

        } catch (Exception e) {
            Ln.e(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws once the activity
        // has saved its state.
        if(securitySendDialog != null && securitySendDialog.isAdded()) {
            securitySendDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onInputCanceled() {
        if (onSettingChangeListener != null) {
            onSettingChangeListener.onCancel();
        }
    }

    public static String getCaptureFilePath(Context context) {
        // Returns null if the cache directory cannot be read; the fixed file name means each
        // capture replaces the last one.
        String path = null;
        try {
            // The app's own cache: the picture is lent to the mail app through the file provider.
            path = context.getCacheDir().getPath() + "/pattern.jpeg";
        } catch (Exception e) {
            Ln.e(e);
        }
        return path;
    }

    private File createPatternCaptureFile() {
        File captureFile = null;
        View view = getPatternView();
        // The bitmap comes from the view's drawing cache, so it shows the pattern as it is
        // currently drawn on screen.
        view.buildDrawingCache();

        Bitmap bitmap = view.getDrawingCache();

        FileOutputStream fOutputStream = null;
        try {
            // If the path is null, constructing the File throws and null is returned; a failure
            // while writing still returns the File, whose content may then be incomplete.
            captureFile = new File(getCaptureFilePath(getActivity()));
            fOutputStream = new FileOutputStream(captureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
        } catch (Exception e) {
            Ln.e(e);
        } finally {
            if (fOutputStream != null) {
                try {
                    fOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return captureFile;
    }


    private void createPatternSendDialog() {
        securitySendDialog = SecuritySendDialog.newInstance();
        // Both buttons dismiss the dialog and report onChanged, since the pattern is already saved
        // by the time the dialog appears; send also launches mail and stores the typed address
        // under my_email.
        securitySendDialog.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                securitySendDialog.dismiss();
                if (onSettingChangeListener != null) {
                    onSettingChangeListener.onChanged();
                }
            }
        });

        securitySendDialog.setSendButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPatternByEmail();
                sharedPreferences.edit().putString("my_email", securitySendDialog.getMailAddress()).commit();
                securitySendDialog.dismiss();
                if (onSettingChangeListener != null) {
                    onSettingChangeListener.onChanged();
                }
            }
        });
    }

    private void sendPatternByEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK lets the mail app start as its own task.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String[] aEmailToList = new String[]{securitySendDialog.getMailAddress()};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailToList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_security_email_subject));
        // The body carries the serialized pattern, formatted into the message resource.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_security_pattern_email_message, serializedPattern));

        File tentativeCaptureFile = createPatternCaptureFile();
        if (tentativeCaptureFile != null) {
            // The file is shared as a content URI from the FileProvider authority with a read
            // grant, and the MIME type is set only when an attachment exists.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.peldatia.locker.files", tentativeCaptureFile));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("image/jpeg");
        }
        startActivity(emailIntent);
    }

    /**
     * The listener may be null; every callback here checks it before use.
     */
    public void setOnSettingChangeListener(OnSettingChangeListener onSettingChangeListener) {
        this.onSettingChangeListener = onSettingChangeListener;
    }
}
