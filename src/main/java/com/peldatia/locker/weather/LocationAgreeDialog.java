package com.peldatia.locker.weather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.util.ContextUtils;

/**
 * Asks for consent to use the location for weather and stores the answer as allow_location (1
 * agreed, 0 not) in the locker preferences before the listener hears it.
 */
public class LocationAgreeDialog extends DialogFragment {

	private static final String ARG_FROM_LOCK_SCREEN = "fromLockScreen";

	private OnLocationAgreeListener onLocationAgreeListener;

	/**
	 * fromLockScreen: shown by the lock screen's own check, which is refreshed on consent so the
	 * weather widget appears.
	 */
	public static LocationAgreeDialog newInstance(boolean fromLockScreen) {
		// The flag is kept in the arguments so it survives recreation. The listener field does not
		// survive, and is null afterwards until it is set again.
		LocationAgreeDialog dialog = new LocationAgreeDialog();
		Bundle args = new Bundle();
		args.putBoolean(ARG_FROM_LOCK_SCREEN, fromLockScreen);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnLocationAgreeListener(OnLocationAgreeListener onLocationAgreeListener) {
		this.onLocationAgreeListener = onLocationAgreeListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.location_agree_title)
				.setMessage(R.string.location_agree_message)
				.setPositiveButton(R.string.location_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The answer is saved before the refresh, so the lock screen reads the new
						// value.
						saveAgreeLocation(1);
						// When this flag is true, the host must be a LockScreenActivity, or the
						// cast fails.
						if (getArguments().getBoolean(ARG_FROM_LOCK_SCREEN)) {
							((LockScreenActivity) getActivity()).refreshLockScreenForLocationAgree();
						}
						// The listener is optional; the answer is stored either way.
						if (onLocationAgreeListener != null) {
							onLocationAgreeListener.onAgree();
						}
					}
				})
				.setNegativeButton(R.string.location_disagree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 0 marks a refusal, apart from -1, which WeatherReceiver reads as never
						// asked.
						saveAgreeLocation(0);
						if (onLocationAgreeListener != null) {
							onLocationAgreeListener.onDisagree();
						}
					}
				})
				.create();
	}

	private void saveAgreeLocation(int value) {
		// commit so the answer is stored before listeners and the weather receiver read it.
		ContextUtils.getLockerDefaultSharedPreferences(getActivity()).edit()
				.putInt(LockerApplication.KEY_AGREE_LOCATION, value).commit();
	}
}
