/*
 * Alert dialog built from string resource ids, with up to two buttons. Builder collects the ids
 * and listeners, then creates and shows a new fragment under a fixed tag. A button whose resource
 * id is 0 keeps its layout's text and visibility, and the divider appears only when both buttons
 * are set. The dialog dismisses itself whenever it pauses, and its listeners live only in fields,
 * not in the arguments.
 */
package com.peldatia.locker.setting;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;

import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

@SuppressLint("ValidFragment")
public class AlertFragmentDialog extends RoboDialogFragment {
    /**
     * Fragment tag under which Builder.show adds the dialog.
     */
    private static final String TAG = "ALERT_DIALOG";

    // view
    private TextView message;
    private Button positiveButton;
    private Button negativeButton;
    private View divisionLine;

    // data
    private int messageResId;
    private int positiveButtonResId;
    private int negativeButtonResId;
    private boolean cancelable;

    private View.OnClickListener positiveButtonClickListener;
    private View.OnClickListener negativeButtonClickListener;


    public void setPositiveButtonClickListener(View.OnClickListener positiveButtonClickListener) {
        this.positiveButtonClickListener = positiveButtonClickListener;
    }

    public void setNegativeButtonClickListener(View.OnClickListener negativeButtonClickListener) {
        this.negativeButtonClickListener = negativeButtonClickListener;
    }

    /**
     * Values are held only in fields passed to this constructor; nothing is put into the fragment
     * arguments.
     */
    @SuppressLint("ValidFragment")
    public AlertFragmentDialog(int messageResId, int positiveButtonResId, int negativeButtonResId, boolean cancelable) {
        this.messageResId = messageResId;
        this.positiveButtonResId = positiveButtonResId;
        this.negativeButtonResId = negativeButtonResId;
        this.cancelable = cancelable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
        // cancelable governs only touches outside the dialog. Back is handled separately by the
        // key listener below.
        dialog.setCanceledOnTouchOutside(cancelable);
        // Back is consumed only when a negative listener exists, and that listener receives a null
        // view, once, on the key's release. Without one, Back falls through to the default handling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean proceed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (negativeButtonClickListener != null) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            negativeButtonClickListener.onClick(null);
                        }
                        proceed = true;
                    }
                }
                return proceed;
            }
        });
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with no parent, through the typeface-aware inflater, so the fonts match the
        // rest of the app.
        View dialogView = TypefaceLayoutInflaterFactory.from(getActivity(), layoutInflater).inflate(R.layout.alert_dialog
                , null);
        message = (TextView) dialogView.findViewById(R.id.dialog_message);
        positiveButton = (Button) dialogView.findViewById(R.id.dialog_positive_button);
        negativeButton = (Button) dialogView.findViewById(R.id.dialog_negative_button);
        divisionLine = dialogView.findViewById(R.id.division_line);

        // Listeners are attached before the text is set. A null listener leaves the button doing
        // nothing when tapped.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(positiveButtonClickListener);
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(negativeButtonClickListener);
        }
        if (message != null) {
            // The message id is read without the zero check the buttons get, so it must name a
            // real string resource.
            message.setText(getText(messageResId));
        }
        // A zero id leaves the button as the layout defines it. For example, a one-button alert is
        // built with negativeButtonResId 0.
        if (positiveButton != null && positiveButtonResId != 0) {
            positiveButton.setText(getText(positiveButtonResId));
            positiveButton.setVisibility(View.VISIBLE);
        }
        if (negativeButton != null && negativeButtonResId != 0) {
            negativeButton.setText(getText(negativeButtonResId));
            negativeButton.setVisibility(View.VISIBLE);
        }
        // The divider is shown only when both buttons are shown. For a one-button alert it keeps
        // its layout visibility.
        if (positiveButton != null && positiveButtonResId != 0 && negativeButton != null && negativeButtonResId != 0) {
            divisionLine.setVisibility(View.VISIBLE);
        }
        dialog.setContentView(dialogView);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the alert never outlives a paused screen. The state-loss
        // variant does not throw if the state has already been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Setters return nothing, so they cannot be chained. Each show creates a new dialog and
     * replaces the reference that dismiss acts on.
     */
    public static class Builder {
        private FragmentManager fragmentManager;

        private int messageResId;
        private int positiveButtonResId;
        private int negativeButtonResId;
        private boolean cancelable;

        private View.OnClickListener positiveButtonClickListener;
        private View.OnClickListener negativeButtonClickListener;

        private AlertFragmentDialog alertFragmentDialog;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public void setMessage(int messageResId) {
            this.messageResId = messageResId;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setPositiveButton(int positiveButtonResId, View.OnClickListener positiveButtonClickListener) {
            this.positiveButtonResId = positiveButtonResId;
            this.positiveButtonClickListener = positiveButtonClickListener;
        }

        public void setNegativeButton(int negativeButtonResId, View.OnClickListener negativeButtonClickListener) {
            this.negativeButtonResId = negativeButtonResId;
            this.negativeButtonClickListener = negativeButtonClickListener;
        }

        public void show() {
            alertFragmentDialog = new AlertFragmentDialog(messageResId, positiveButtonResId, negativeButtonResId
                    , cancelable);
            alertFragmentDialog.setPositiveButtonClickListener(positiveButtonClickListener);
            alertFragmentDialog.setNegativeButtonClickListener(negativeButtonClickListener);
            try {
                // Any failure to show, such as a transaction after state was saved, is logged and
                // swallowed. The new dialog is still kept for dismiss.
                alertFragmentDialog.show(fragmentManager, TAG);
            } catch (Exception e) {
                Ln.e(e);
            }
        }

        /**
         * Affects only the dialog from the latest show, and does nothing before the first show.
         */
        public void dismiss() {
            if (alertFragmentDialog != null) {
                alertFragmentDialog.dismiss();
            }
        }
    }

}
