/*
 * EditText that offers pre-IME key events, such as back while the keyboard is up, to an optional
 * listener before the default handling.
 */
package com.peldatia.locker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class KeyHandleEditText extends EditText {
	private OnKeyPreImeListener onKeyPreImeListener;

	/**
	 * Only constructors taking attributes exist, so the view cannot be created from a Context
	 * alone.
	 */
	public KeyHandleEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyHandleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (onKeyPreImeListener != null) {
			handled = onKeyPreImeListener.onKeyPreIme(keyCode, event);
		}
		// Default handling runs only when no listener is set or the listener returned false.
		if (!handled) {
			handled = super.onKeyPreIme(keyCode, event);
		}
		return handled;
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener onKeyPreImeListener) {
		this.onKeyPreImeListener = onKeyPreImeListener;
	}

	public interface OnKeyPreImeListener {
		boolean onKeyPreIme(int keyCode, KeyEvent event);
	}

}
