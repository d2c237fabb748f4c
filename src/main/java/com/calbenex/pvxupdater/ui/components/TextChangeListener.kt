/*
 * Adapts TextWatcher to a single callback that receives the full text after each edit.
 */
package com.calbenex.pvxupdater.ui.components

import android.text.Editable
import android.text.TextWatcher

class TextChangeListener(val afterChanged: (String) -> Unit) : TextWatcher {
    /**
     * The Editable is converted to a String here, so the callback gets the whole current content
     * rather than the changed range.
     */
    override fun afterTextChanged(textAfterChange: Editable) = afterChanged(textAfterChange.toString())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
