/*
 * Asks the user about a permission in a non-cancelable dialog and reports the choice by local
 * broadcast to PermissionReceiver. Grant sends retry true and Close app sends retry false, each
 * with the permission name taken from the arguments. The receiver then emits that name or an empty
 * string. The message and the permission both travel in the fragment arguments, so they are
 * available again if the fragment is recreated.
 */
package com.calbenex.pvxupdater.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calbenex.pvxupdater.R;
import com.calbenex.pvxupdater.infrastructure.receivers.PermissionReceiver;

public class PermissionDialog extends DialogFragment {
    private static final String MESSAGE_TAG = "message";
    /**
     * Public because PermissionReceiver reads the broadcast extras under these same keys.
     */
    public static final String RETRY_TAG = "retry_tag";
    public static final String PERMISSION_TAG = "permission";

    public static PermissionDialog instance(String message, String permission) {
        PermissionDialog permissionDialog = new PermissionDialog();

        Bundle args = new Bundle();
        args.putString(MESSAGE_TAG, message);
        args.putString(PERMISSION_TAG, permission);
        permissionDialog.setArguments(args);

        return permissionDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
        builder.setMessage(getArguments().getString(MESSAGE_TAG));
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.grant, (dialogInterface, i) -> {
            // The receiver turns true into an emission of the permission name.
            retry(true);

            dialogInterface.dismiss();
        });

        builder.setNegativeButton(R.string.close_app, (dialogInterface, i) -> {
            // False makes the receiver emit an empty string.
            retry(false);

            dialogInterface.dismiss();
        });

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Always allow commit even when application is in background
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Unlike commit, this does not throw once the activity state has been saved, but the added
        // dialog can be lost if the activity is later restored from that state.
        ft.commitAllowingStateLoss();
    }

    // Broadcasts the user's choice together with the requested permission
    private void retry(boolean refresh) {
        Intent intent = new Intent();
        // The intent has no target component, so it reaches only receivers registered with
        // LocalBroadcastManager for this action, inside this app's process.
        intent.setAction(PermissionReceiver.ACTION);
        intent.putExtra(RETRY_TAG, refresh);
        intent.putExtra(PERMISSION_TAG, getArguments().getString(PERMISSION_TAG));

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
