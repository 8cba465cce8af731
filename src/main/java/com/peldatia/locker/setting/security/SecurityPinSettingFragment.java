/*
 * Sets a lock-screen PIN by asking for it twice through a child PinCheckFragment and saving it
 * once the two entries match. The first entry is held in comparedPin, and an empty value means the
 * first round. The second entry is compared with it: a mismatch keeps the first entry and asks
 * again, while a match encrypts and stores the PIN, fires a settings event and opens a send
 * dialog. The dialog's send button mails the PIN as plain text to the typed address and saves that
 * address, and either button tells the parent listener the setting changed.
 */
package com.peldatia.locker.setting.security;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.security.OnSecureInputListener;
import com.peldatia.locker.security.PinCheckFragment;
import com.peldatia.locker.security.SecurityCheckFragment;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.setting.OnSettingChangeListener;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.CryptoProvider;
import com.peldatia.locker.util.CryptoUtils;
import com.google.inject.Inject;

import java.security.SecureRandom;

import roboguice.event.EventManager;
import roboguice.util.Ln;

public class SecurityPinSettingFragment extends LockScreenSettingFragment implements OnSecureInputListener {

    /**
     * Holds the first PIN entry and is empty until then; it is never reset here, so once it is set
     * every later entry is treated as a confirmation.
     */
    private String comparedPin;
    @Inject
    private FragmentManager fragmentManager;
    @Inject
    private EventManager eventManager;
    private SharedPreferences sharedPreferences;
    private SecuritySendDialog securitySendDialog;
    private OnSettingChangeListener onSettingChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_security_pin, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is built before the child is added, so it exists before any input callback
        // can reach handleCorrectPinInput.
        createPinSendDialog();
        Bundle args = new Bundle();
        args.putInt(SecurityCheckFragment.PARAM_VIEW_TYPE, SecurityCheckFragment.VIEW_TYPE_SETTINGS);
        PinCheckFragment pinCheckFragment = (PinCheckFragment) Fragment.instantiate(getActivity(), PinCheckFragment.class.getName(), args);
        pinCheckFragment.setOnSecureInputListener(this);
        // replace swaps out any fragment already in pin_setting, so a recreated view does not
        // stack a second PIN pad.
        fragmentManager.beginTransaction().replace(R.id.pin_setting, pinCheckFragment).commit();
    }

    @Override
    public void onInputCompleted(String inputPin) {
        if (TextUtils.isEmpty(comparedPin)) {
            comparedPin = inputPin;
            PinCheckFragment pinCheckFragment = (PinCheckFragment) fragmentManager.findFragmentById(R.id.pin_setting);
            if (pinCheckFragment != null) {
                // Clears the pad and switches the title so the user types the PIN again.
                pinCheckFragment.clearPinInputBox();
                pinCheckFragment.setInputTitle(getString(R.string.pin_input_confirm_title_text));
            }
        } else {
            if (isCorrectPin(inputPin)) {
                // executed makes handleCorrectPinInput run at most once per fragment instance, so
                // repeated matching entries cannot save the PIN or show the dialog twice.
                if(!executed) {
                    executed = true;
                    handleCorrectPinInput(inputPin);
                }

            } else {
                // comparedPin is kept, so the user retries only the confirmation.
                handleIncorrectPinInput();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws after state has
        // been saved.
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

    private void createPinSendDialog() {
        securitySendDialog = SecuritySendDialog.newInstance();

        // Both buttons dismiss the dialog and report onChanged, since the PIN is already stored
        // when the dialog appears.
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
                sendPinByEmail();
                sharedPreferences.edit().putString("my_email", securitySendDialog.getMailAddress()).commit();
                securitySendDialog.dismiss();
                if (onSettingChangeListener != null) {
                    onSettingChangeListener.onChanged();
                }
            }
        });
    }

    boolean executed = false;
    public void handleCorrectPinInput(String inputPin) {
        try {
            SecurityType securityType = SecurityType.PIN;
            SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
            String encryptedPin = CryptoUtils.encryptPin(getActivity(), inputPin);
            // The type goes under setting_security_type and the encrypted PIN under the key PIN,
            // both written by commit before the event fires; any exception is logged and the
            // dialog is then skipped.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("setting_security_type", securityType.name());
            editor.putString(securityType.name(), encryptedPin);
            editor.commit();

            eventManager.fire(new OnThemeSettingChangedEvent(1));

            // 이메일로 전송
            synchronized (this) {
                // The tag is the pattern screen's class name, so this check also sees a send
                // dialog shown by that screen.
                if (fragmentManager.findFragmentByTag(SecurityPatternSettingFragment.class.getName()) == null) {
                    securitySendDialog.show(fragmentManager, SecurityPatternSettingFragment.class.getName());
                }
            }

        } catch (Exception e) {
            Ln.e(e);
        }
    }

    private void handleIncorrectPinInput() {
        PinCheckFragment pinCheckFragment = (PinCheckFragment) fragmentManager.findFragmentById(R.id.pin_setting);
        if (pinCheckFragment != null) {
            // The resource id passed is the confirm title, so the pad keeps the confirmation
            // wording after the error.
            pinCheckFragment.handleWrongInput(R.string.pin_input_confirm_title_text);
        }
    }

    private boolean isCorrectPin(String confirmPin) {
        // TextUtils.equals treats two nulls as equal, and treats a null compared with text as
        // different.
        return TextUtils.equals(comparedPin, confirmPin);
    }

    private void sendPinByEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String[] aEmailToList = new String[]{securitySendDialog.getMailAddress()};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailToList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_security_email_subject));
        // The body formats comparedPin, which equals the confirmed PIN by this point, and the
        // intent is typed as plain/text.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_security_pin_email_message, comparedPin));
        emailIntent.setType("plain/text");
        startActivity(emailIntent);
    }

    public void setOnSettingChangeListener(OnSettingChangeListener onSettingChangeListener) {
        this.onSettingChangeListener = onSettingChangeListener;
    }
}
