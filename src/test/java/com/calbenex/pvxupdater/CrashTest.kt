/*
 * Drives the crash path through the default uncaught-exception handler that is in place after
 * MainActivity starts. That handler stores the error in the database and starts CrashActivity. The
 * activity's positive button uploads the logs to the test server and empties the table, and its
 * negative button finishes the activity.
 */
package com.calbenex.pvxupdater

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calbenex.pvxupdater.infrastructure.db.UpdaterDatabase
import com.calbenex.pvxupdater.ui.CrashActivity
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CrashTest : HostSetup() {

    /**
     * Room refuses queries on the main thread, so the read runs through background.
     */
    private fun errorLogs() = background { UpdaterDatabase.updaterDatabase.appDao().getAllErrorLogs().blockingGet() }

    private fun crashDialogOf(activity: CrashActivity) =
        (activity.supportFragmentManager.findFragmentByTag("Crash dialog") as DialogFragment).dialog as AlertDialog

    @Test
    fun uncaughtExceptionIsStoredAndSendErrorUploadsTheLogs() {
        val server = TestServer()
        connect(server)
        startMain()
        // The handler ends the process; here the JVM refuses to exit, so the test goes on.
        System.setSecurityManager(object : SecurityManager() {
            // Turns the handler's System.exit into a SecurityException that the catch below
            // swallows. checkPermission is left empty so every other check passes.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: Permission) {}
        })
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (expected: SecurityException) {
        } finally {
            // Removed in finally so that later code and tests run without the manager even if the
            // call throws something else.
            System.setSecurityManager(null)
        }
        // Stored before the handler goes on to end the process: read at once, on this thread.
        val stored = UpdaterDatabase.updaterDatabase.openHelper.readableDatabase
            .query("SELECT id FROM ErrorLogEntity WHERE message = ?", arrayOf("boom Thrown from: EXCEPTION_HANDLER"))
        assertTrue(stored.use { it.count == 1 })

        // nextStartedActivity consumes the intent, and that same intent then builds both
        // CrashActivity instances below.
        val crashIntent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crashIntent.component?.className)
        val activity = Robolectric.buildActivity(CrashActivity::class.java, crashIntent).setup().get()
        idle()
        crashDialogOf(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // Two waits follow: first the upload containing "boom" reaches the server, then the error
        // table becomes empty.
        await { server.request("updater/log/add")?.second?.contains("boom") == true }
        await { errorLogs().isEmpty() }

        val closing = Robolectric.buildActivity(CrashActivity::class.java, crashIntent).setup().get()
        idle()
        crashDialogOf(closing).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(closing.isFinishing)
        server.stop()
    }
}
