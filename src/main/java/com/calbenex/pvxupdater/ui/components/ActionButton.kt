/*
 * Wraps the activity's action button, forwarding each click to the supplied callback and exposing
 * setters for its text and enabled state.
 */
package com.calbenex.pvxupdater.ui.components

import android.app.Activity
import android.view.View
import android.widget.Button

import com.calbenex.pvxupdater.R

class ActionButton(activity: Activity, private val onActionButtonClick : () -> Unit) : View.OnClickListener {
    /**
     * The activity's layout must already be set and must contain action_button, or this lookup
     * fails during construction.
     */
    private val button: Button = activity.findViewById(R.id.action_button)

    init {
        button.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        onActionButtonClick()
    }

    fun setActionButtonText(buttonText: String) {
        button.text = buttonText
    }

    fun setEnabled(isEnabled: Boolean) {
        button.isEnabled = isEnabled
    }
}
