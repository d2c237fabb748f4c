/*
 * Screen tests for MainActivity covering the phone-state permission dialog and the device id shown
 * once granted. They also check that the button label follows the installed version, the available
 * version and the typed client id, and that state survives recreation and stop. Permission answers
 * go straight to onRequestPermissionsResult with request code 5436. Dialog buttons are clicked on
 * the AlertDialog inside the shown DialogFragment. Each step is followed by idle so the result is
 * on screen before the next assertion.
 */
package com.calbenex.pvxupdater

import android.Manifest.permission.READ_PHONE_STATE
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.presentation.MainPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf

class ScreenTest : HostSetup() {

    private fun MainActivity.answerPermission(result: Int) {
        onRequestPermissionsResult(5436, arrayOf(READ_PHONE_STATE), intArrayOf(result))
        idle()
    }

    private fun MainActivity.clickDialogButton(which: Int) {
        (dialog()!!.dialog as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun refusedPermissionDialogGrantAsksAgainAndCloseAppFinishes() {
        val activity = startMain().get()
        val firstRequest = shadowOf(activity).lastRequestedPermission
        assertEquals(READ_PHONE_STATE, firstRequest.requestedPermissions.single())

        activity.answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.permission_message), activity.dialogText())
        activity.clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // A new request object shows that the positive button asked for the permission again.
        assertNotSame(firstRequest, shadowOf(activity).lastRequestedPermission)

        activity.answerPermission(PackageManager.PERMISSION_DENIED)
        // After the second refusal the negative button closes the app by finishing the activity.
        activity.clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceIdIsShownOnceThePermissionIsGranted() {
        val activity = startMain().get()
        // Before the grant the header is INVISIBLE, keeping its space, the value is empty and the
        // button cannot be pressed.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.device_id_header).visibility)
        assertEquals("", activity.text(R.id.device_id_value_holder))
        assertFalse(activity.button().isEnabled)

        grantPhoneState()
        // The permission is granted in the shadow before the result is delivered, so a later
        // permission check reads it as granted.
        activity.answerPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.device_id_header).visibility)
        assertEquals(ANDROID_ID, activity.text(R.id.device_id_value_holder))
        assertTrue(activity.button().isEnabled)
    }

    @Test
    fun deviceIdGrantedWhileStoppedIsShownOnStart() {
        val controller = startMain()
        controller.pause().stop()
        grantPhoneState()
        // The result arrives while the activity is stopped, and the id is checked only after
        // start.
        controller.get().answerPermission(PackageManager.PERMISSION_GRANTED)
        controller.start()
        idle()
        assertEquals(ANDROID_ID, controller.get().text(R.id.device_id_value_holder))
    }

    @Test
    fun versionsRefreshOnAttachAndButtonFollowsThemAndTheTypedClientIdThenOpensPvx() {
        val server = TestServer(pvxVersion = 2)
        connect(server)
        val activity = startMain().get()
        // Waits until the versions from the server are saved, then stops the server. The labels
        // below come from saved versions and the installed package.
        await { background { repository.getAvailableVersion(AppToUpdate.PVX) } == 2 }
        server.stop()
        assertEquals("Download", activity.button().text)

        installPvx(AppToUpdate.PVX, 2)
        val launcher = ComponentName(AppToUpdate.PVX.appId, "Launcher")
        // A launcher activity in the PVX package gives getLaunchIntentForPackage a result, so
        // openPvx has an intent to start.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // With version 2 installed and version 2 available, the typed client id decides the label:
        // "OTHER" gives "Update" and the saved "ACME" gives "Open".
        activity.type("OTHER")
        await { activity.button().text == "Update" }
        activity.type("ACME")
        await { activity.button().text == "Open" }

        activity.button().performClick()
        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(AppToUpdate.PVX.appId, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun rotationKeepsTheTypedClientIdAndQueuedActionsReplayOnAttach() {
        grantPhoneState()
        val controller = startMain()
        controller.get().type("XYZ")
        // recreate destroys and rebuilds the activity as a rotation does, and the typed text must
        // come back through the saved last input.
        controller.recreate()
        idle()
        assertEquals("XYZ", background { repository.getLastInput() })
        await { controller.get().findViewById<EditText>(R.id.updater_client_id).text.toString() == "XYZ" }

        controller.pause().stop()
        // An error reported to the presenter while the view is stopped is held, then shown as a
        // dialog once the activity starts again.
        KoinJavaComponent.get(MainPresenter::class.java).onError(DownloadResult.CLIENT_DOES_NOT_EXIST, AppToUpdate.PVX)
        controller.start()
        idle()
        assertEquals("Can not connect to the instance. Check the client id.", controller.get().dialogText())
    }
}
