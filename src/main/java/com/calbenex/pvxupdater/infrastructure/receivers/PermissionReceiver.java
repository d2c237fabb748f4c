/*
 * Turns local broadcasts from the permission dialog into a stream of permission names. A retry
 * broadcast emits the requested permission and any other broadcast emits an empty string; a
 * PublishProcessor replays nothing, so subscribers see only broadcasts that arrive after they
 * subscribe.
 */
package com.calbenex.pvxupdater.infrastructure.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbenex.pvxupdater.ui.dialog.PermissionDialog;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

public class PermissionReceiver extends BroadcastReceiver {
    private PublishProcessor<String> retrySubject = PublishProcessor.create();

    public static final String ACTION = "on_permission";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean refresh = intent.getBooleanExtra(PermissionDialog.RETRY_TAG, false);
        String permission = intent.getStringExtra(PermissionDialog.PERMISSION_TAG);

        // The empty string marks a declined permission, so subscribers can tell the two choices
        // apart from the value alone.
        retrySubject.onNext(refresh ? permission : "");
    }

    public Flowable<String> getPermissionEmitter() {
        return retrySubject;
    }
}
