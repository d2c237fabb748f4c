/*
 * Drives MainActivity under Robolectric with native graphics, so views draw into a real bitmap.
 * Nothing is asserted: the output is the printed texts and the image.
 */
package com.calbenex.pvxupdater

import android.Manifest.permission.READ_PHONE_STATE
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Android's part under Robolectric, then what a person sees. MainActivity starts from
 * the launcher intent, the person allows the phone state permission when asked, and with
 * -Dclient.id=... types that id and presses the button. Prints the texts on the screen and
 * writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : HostSetup() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        idle()
        // The queued started-for-result intent is the permission request itself. It is taken off
        // the queue so the later check for started activities does not see it.
        if (shadowOf(activity).lastRequestedPermission != null) {
            shadowOf(activity).nextStartedActivityForResult
            grantPhoneState()
            // 5436 is the same request code that ScreenTest answers with.
            activity.onRequestPermissionsResult(5436, arrayOf(READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        System.getProperty("client.id")?.let { clientId ->
            activity.type(clientId)
            idle()
            activity.button().performClick()
            // Waits up to 30 seconds for either a MessageDialog or an activity started for result,
            // whichever comes first. On timeout it carries on and captures whatever is on screen.
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end && activity.dialog()?.javaClass?.simpleName != "MessageDialog" &&
                shadowOf(activity).peekNextStartedActivityForResult() == null) {
                idle()
                Thread.sleep(50)
            }
        }
        // Idling, pausing and idling again lets work finished on other threads post its results
        // before drawing.
        idle()
        Thread.sleep(500)
        idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        println("Screen: " + texts(screen).joinToString(" | "))
        activity.dialog()?.dialog?.window?.decorView?.let { dialog ->
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            println("Dialog: " + texts(dialog).joinToString(" | "))
        }
        shadowOf(activity).peekNextStartedActivityForResult()?.let { println("Started: " + it.intent) }
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/main-screen.png")
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view hides its children, so they are skipped too.
        view.visibility != View.VISIBLE -> emptyList()
        // An empty TextView shows its hint in brackets, so an EditText with hint "h" gives "[h]";
        // with no hint it gives nothing.
        view is TextView -> listOfNotNull(view.text.toString().ifEmpty { view.hint?.let { "[$it]" } })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
