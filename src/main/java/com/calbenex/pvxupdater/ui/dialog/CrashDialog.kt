/*
 * Shows a crash alert whose title, message and two button labels all come from the arguments
 * bundle built by instance(). A dialog made any other way gets null texts. The dialog cannot be
 * cancelled by back press or outside touch, so the user must press a button. Either button
 * dismisses the dialog and finishes the activity with finishAffinity. The send button first asks
 * the Koin-injected MobileWebService to send event logs under CRASH_DIALOG_TAG.
 */
package com.calbenex.pvxupdater.ui.dialog

import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.calbenex.pvxupdater.R
import com.calbenex.pvxupdater.infrastructure.webservice.MobileWebService

import org.koin.core.KoinComponent
import org.koin.core.inject

class CrashDialog : DialogFragment(), KoinComponent {
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // activity!! throws if the fragment is not attached to an activity when the dialog is
        // built.
        return AlertDialog.Builder(activity!!, R.style.DialogStyle)
            .setTitle(arguments?.getString(CRASH_DIALOG_TITLE_TAG))
            .setMessage(arguments?.getString(CRASH_DIALOG_MESSAGE_TAG))
            .setCancelable(false)
            .setPositiveButton(
                arguments?.getString(SEND_BTN_FEEDBACK_TEXT_TAG)
            ) { d, _ ->
                onSendFeedbackClick(d)
            }
            .setNegativeButton(
                arguments?.getString(CLOSE_BTN_TEXT_TAG)
            ) { d, _ ->
                onCloseClick(d)
            }
            .create()
    }

    private fun onSendFeedbackClick(dialog: DialogInterface) {
        // inject() is a lazy delegate, so the web service is resolved from Koin only when this
        // button is pressed.
        val webService: MobileWebService by inject()
        webService.sendEventLogs(CRASH_DIALOG_TAG)
        onUserAction(dialog)
    }

    private fun onCloseClick(dialog: DialogInterface) {
        onUserAction(dialog)
    }

    private fun onUserAction(dialog: DialogInterface) {
        dialog.dismiss()
        // finishAffinity closes this activity and the activities below it in the task that share
        // its affinity, so the app exits instead of returning to a crashed screen.
        activity?.finishAffinity()
    }

    companion object {
        /**
         * Public, unlike the argument keys, and passed to sendEventLogs as the event-log tag.
         */
        const val CRASH_DIALOG_TAG = "Crash dialog"
        private const val CRASH_DIALOG_TITLE_TAG = "CRASH_DIALOG_TITLE_TAG"
        private const val CRASH_DIALOG_MESSAGE_TAG = "CRASH_DIALOG_MESSAGE_TAG"
        private const val SEND_BTN_FEEDBACK_TEXT_TAG = "SEND_BTN_FEEDBACK_TEXT_TAG"
        private const val CLOSE_BTN_TEXT_TAG = "CLOSE_BTN_TEXT_TAG"

        fun instance(
            crashDialogTitle: String,
            crashDialogMessage: String,
            sendBtnFeedbackText: String,
            closeBtnText: String
        ): CrashDialog {
            return CrashDialog().apply {
                // The four keys are private, so this factory is the only way to supply texts that
                // onCreateDialog can read.
                arguments = bundleOf(
                    CRASH_DIALOG_TITLE_TAG to crashDialogTitle,
                    CRASH_DIALOG_MESSAGE_TAG to crashDialogMessage,
                    SEND_BTN_FEEDBACK_TEXT_TAG to sendBtnFeedbackText,
                    CLOSE_BTN_TEXT_TAG to closeBtnText
                )
            }
        }
    }
}
