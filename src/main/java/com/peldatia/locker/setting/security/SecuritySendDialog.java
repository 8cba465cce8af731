/*
 * Shows a dialog that asks for an email address, prefilled from the "my_email" shared preference,
 * and hands send and cancel to listeners the caller sets. The send button and the Enter key both
 * go through handleSendButtonClick. It calls the send listener only when the text matches
 * Patterns.EMAIL_ADDRESS; otherwise it clears the field and shows a toast. The cancel button and
 * the back key both call the cancel listener. Neither button dismisses the dialog itself; closing
 * it is left to those listeners.
 */
package com.peldatia.locker.setting.security;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.google.inject.Inject;

import roboguice.fragment.RoboDialogFragment;

public class SecuritySendDialog extends RoboDialogFragment {
	private EditText mailAddressView;
	private Button sendButton, cancelButton;

	/**
	 * Either listener may stay null, and each path that calls one checks for null first.
	 */
	private View.OnClickListener sendButtonClickListener;
	private View.OnClickListener cancelButtonClickListener;

	public void setCancelButtonClickListener(View.OnClickListener cancelButtonClickListener) {
		this.cancelButtonClickListener = cancelButtonClickListener;
	}

	public void setSendButtonClickListener(View.OnClickListener sendButtonClickListener) {
		this.sendButtonClickListener = sendButtonClickListener;
	}

	public static SecuritySendDialog newInstance() {
		return new SecuritySendDialog();
	}
	/**
	 * Private, so newInstance is the only way to create the dialog; the lint suppression covers
	 * the fragment rule that expects a public no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	private SecuritySendDialog() {
	}

	/**
	 * Filled by injection; onCreateDialog reads the saved default address from it.
	 */
	@Inject
	SharedPreferences sharedPreferences;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
		// Touching outside does not close the dialog, so only the buttons and the back key can
		// lead to closing it.
		dialog.setCanceledOnTouchOutside(false);
		// Back is consumed only when a cancel listener is set, which runs once, on the key's
		// release; without one, the default back handling runs.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handle = false;

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (cancelButtonClickListener != null) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							cancelButtonClickListener.onClick(null);
						}
						handle = true;
					}
				}

				return handle;
			}
		});

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogLayout = TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.pin_send_dialog, null);

		mailAddressView = (EditText) dialogLayout.findViewById(R.id.mail_address);
		// An empty string is used when no address has been saved, which leaves the field blank.
		String defaultEmail = sharedPreferences.getString("my_email","");
		mailAddressView.setText(defaultEmail);

		cancelButton = (Button) dialogLayout.findViewById(R.id.cancel_button);
		sendButton = (Button) dialogLayout.findViewById(R.id.send_button);

		//cancel button click listener
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (cancelButtonClickListener != null) {
					cancelButtonClickListener.onClick(v);
				}
			}
		});
		//send button click listener
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				handleSendButtonClick();
			}
		});
		//mail address edittext enter event listener
		mailAddressView.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handle = false;
				// Enter sends without hiding the keyboard, unlike the send button. Both key events
				// are consumed; the send handling runs once, on the key up.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						handleSendButtonClick();
					}
					handle = true;

				}
				return handle;
			}
		});

		mailAddressView.requestFocus();
		// The keyboard is requested 200 ms later, after the dialog is on screen; the activity
		// check skips this if the fragment was detached in the meantime.
		mailAddressView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null) {
					InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(mailAddressView, 0);
				}
			}
		}, 200);


		dialog.setContentView(dialogLayout);

		return dialog;
	}

	private void hideKeyboard() {
		// hide keyboard
		InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token, so the keyboard opened for the address field is the one
		// hidden.
		keyboard.hideSoftInputFromWindow(mailAddressView.getWindowToken(), 0);
	}

	/**
	 * Reads the field built in onCreateDialog, so it must not be called before the dialog has been
	 * created.
	 */
	public String getMailAddress() {
		return mailAddressView.getText().toString();
	}

	private void handleSendButtonClick() {
		String mailAddress = getMailAddress();
		boolean hasValidEmail = !TextUtils.isEmpty(mailAddress) && Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
		if (hasValidEmail) {
			if (sendButtonClickListener != null) {
				// The send button is passed as the view even when the Enter key triggered the
				// send.
				sendButtonClickListener.onClick(sendButton);
			}
		} else {
			mailAddressView.setText("");
			Toast.makeText(getActivity(), getResources().getString(R.string.setting_security_email_invalid), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}
