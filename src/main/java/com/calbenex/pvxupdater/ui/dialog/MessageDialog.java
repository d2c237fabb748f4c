/*
 * Shows one message in an alert whose only button is OK, which dismisses it. The text is stored in
 * the fragment arguments, so it is still available when the fragment is recreated.
 */
package com.calbenex.pvxupdater.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calbenex.pvxupdater.R;

public class MessageDialog extends DialogFragment {
    private static final String MESSAGE_TAG = "message";

    public static MessageDialog instance(String message) {
        MessageDialog messageDialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putString(MESSAGE_TAG, message);
        messageDialog.setArguments(args);

        return messageDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // Not cancelable, so a back press or an outside touch does not close it; only OK does.
            return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                    .setMessage(getArguments().getString(MESSAGE_TAG))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (d, v) -> d.dismiss())
                    .create();
    }
}
