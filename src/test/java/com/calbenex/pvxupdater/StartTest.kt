/*
 * Checks the first screen with the permission already granted: a correlation id exists, the device
 * id is shown, and the button settles on an enabled "Download".
 */
package com.calbenex.pvxupdater

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : HostSetup() {

    @Test
    fun launcherShowsTheMainScreen() {
        grantPhoneState()
        val activity = startMain().get()

        assertTrue(UpdaterApplication.correlationId.isNotEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.device_id_header).visibility)
        assertEquals(ANDROID_ID, activity.text(R.id.device_id_value_holder))
        await { activity.button().text == "Download" }
        assertTrue(activity.button().isEnabled)
    }
}
