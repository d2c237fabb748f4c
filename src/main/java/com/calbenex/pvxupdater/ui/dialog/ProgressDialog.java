/*
 * Shows a non-cancelable dialog built from a progress layout, with an optional message taken from
 * the arguments. It has no buttons, so it stays until code dismisses it. On devices older than
 * Lollipop, the progress indicator is tinted with the accent color.
 */
package com.calbenex.pvxupdater.ui.dialog;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calbenex.pvxupdater.R;

public class ProgressDialog extends DialogFragment {
    private static final String MESSAGE_TAG = "message";

    public static ProgressDialog instance(String message) {
        ProgressDialog progressDialog = new ProgressDialog();

        Bundle args = new Bundle();
        args.putString(MESSAGE_TAG, message);
        progressDialog.setArguments(args);

        return progressDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A null root is used because the dialog supplies the parent.
        View view = getActivity().getLayoutInflater().inflate(R.layout.progress_dialog_content, null);

        setProgressBarColor(view);

        setMessage(view, getArguments().getString(MESSAGE_TAG));

        return new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setCancelable(false)
                .setView(view)
                .create();
    }

    private void setMessage(View view, String message) {
        // A null message leaves the layout's own text in place.
        if (message == null) {
            return;
        }

        TextView messageTV = view.findViewById(R.id.progress_message);
        // A layout without this view is tolerated and the message is skipped.
        if (messageTV != null) {
            messageTV.setText(message);
        }
    }

    private void setProgressBarColor(View view) {
        // Applies only below API 21; newer versions leave the drawable's colors untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ProgressBar progress = view.findViewById(R.id.progress);
            if (progress != null && progress.getIndeterminateDrawable() != null) {
                // SRC_IN keeps the drawable's shape and replaces its color with the accent color.
                progress.getIndeterminateDrawable()
                        .setColorFilter(getActivity().getResources().getColor(R.color.colorAccent),
                                PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
