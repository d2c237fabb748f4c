/*
 * Hosts the crash dialog. The dialog's title, message and button labels come from string resources
 * and are passed to CrashDialog.instance, and the dialog is shown only on a first creation.
 */
package com.calbenex.pvxupdater.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.calbenex.pvxupdater.R
import com.calbenex.pvxupdater.ui.dialog.CrashDialog

class CrashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = getString(R.string.crash_dialog_title)
        val msg = getString(R.string.crash_dialog_message)
        val btnSend = getString(R.string.send_error)
        val btnClose = getString(R.string.close_app)
        // After a configuration change the fragment manager restores the dialog itself.
        if (savedInstanceState == null) showDialog(CrashDialog.instance(title, msg, btnSend, btnClose))
    }

    /**
     * A null fragment is silently ignored. Turning off cancel means the user has to leave through
     * one of the dialog's two buttons.
     */
    private fun showDialog(dialogFragment: DialogFragment?) {
        if (dialogFragment != null) {
            dialogFragment.isCancelable = false
            dialogFragment.show(supportFragmentManager, CrashDialog.CRASH_DIALOG_TAG)
        }
    }
}
