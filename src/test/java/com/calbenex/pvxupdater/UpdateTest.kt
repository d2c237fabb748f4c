/*
 * Robolectric tests that drive MainActivity against a local TestServer: each test points the app
 * at the server, starts the activity, enters a client id and clicks the button (or sends an
 * intent), then polls until the activity starts an install or uninstall for result, or shows a
 * dialog or snackbar text. The checks cover the install intent and its request code, the APK bytes
 * cached as app.apk, the Authorization header the server received, the upload of error and event
 * logs, and the saved client id. The server lives for one test and is stopped afterwards.
 */
package com.calbenex.pvxupdater

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import com.calbenex.okhttpclientprovider.OkHttpClientEventLogger
import com.calbenex.pvxupdater.domain.UpdatePvxListener
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.usecase.DownloadAppUseCase
import com.calbenex.pvxupdater.domain.utils.toBase64
import com.calbenex.pvxupdater.infrastructure.db.UpdaterDatabase
import com.calbenex.pvxupdater.infrastructure.webservice.MobileWebService
import com.calbenex.pvxupdater.presentation.MainPresenter
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.java.KoinJavaComponent
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class UpdateTest : HostSetup() {
    private val server = TestServer()
    /**
     * Stays null until the wrapped listener's onStartDownloading runs, so the first test can tell
     * whether the callback came at all, not just on which thread.
     */
    private var downloadStartedOnMain: Boolean? = null

    @After
    fun stopServer() = server.stop()

    /**
     * Puts a wrapper listener on the download use case before typing and clicking, so the download
     * the click starts reports to it. Kotlin delegation forwards every callback to the presenter,
     * except onStartDownloading, which first records whether it runs on the main looper.
     */
    private fun clickWith(clientId: String): MainActivity {
        connect(server)
        return startMain().get().apply {
            val presenter = KoinJavaComponent.get(MainPresenter::class.java)
            KoinJavaComponent.get(DownloadAppUseCase::class.java).setUpdatePvxListener(object : UpdatePvxListener by presenter {
                override fun onStartDownloading() {
                    downloadStartedOnMain = Looper.myLooper() == Looper.getMainLooper()
                    presenter.onStartDownloading()
                }
            })
            type(clientId)
            button().performClick()
        }
    }

    /**
     * peekNextStartedActivityForResult leaves the intent queued while polling, and
     * nextStartedActivityForResult then takes it off, so a second call waits for a new start
     * rather than returning the same one.
     */
    private fun ShadowActivity.awaitStarted(): ShadowActivity.IntentForResult {
        await { peekNextStartedActivityForResult() != null }
        return nextStartedActivityForResult
    }

    @Test
    fun buttonDownloadsChecksAndInstallsThenReportsAMissingInstall() {
        val activity = clickWith("ACME")
        val started = shadowOf(activity).awaitStarted()

        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.action)
        assertEquals(AppToUpdate.PVX.installRequestCode, started.requestCode)
        assertEquals(Uri.parse("content://com.calbenex.pvxupdater.provider/apk/app.apk"), started.intent.data)
        assertArrayEquals(server.apk, File(app.cacheDir, "app.apk").readBytes())
        // The server must have received Basic auth over "<ANDROID_ID>@ACME", the device id joined
        // to the typed client id.
        assertEquals("Basic " + "$ANDROID_ID@ACME".toBase64(), server.request("apk/pvx")!!.first.getHeader("Authorization"))
        assertEquals("Downloading…", activity.dialogText())
        assertEquals(true, downloadStartedOnMain)

        // A cancelled result stands for the user declining the install, and the app must then
        // report it in the dialog.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        await { activity.dialogText() == "The app was not installed." }
    }

    @Test
    fun lowerVersionOfferedUninstallsThenInstallsAgain() {
        // PVX is installed at version 9 and the server offers 8. Because the offer is lower, the
        // app must uninstall first instead of installing over it.
        installPvx(AppToUpdate.PVX, 9)
        server.pvxVersion = 8
        val activity = clickWith("ACME")
        val uninstall = shadowOf(activity).awaitStarted()
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.action)
        assertEquals(Uri.parse("package:com.calbenex.pvx"), uninstall.intent.data)

        // The package is removed before the result is delivered, so the app finds it gone and goes
        // on to start the install.
        shadowOf(app.packageManager).removePackage(AppToUpdate.PVX.appId)
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null)
        assertEquals(AppToUpdate.PVX.installRequestCode, shadowOf(activity).awaitStarted().requestCode)
    }

    @Test
    fun unknownClientAndEmptyOrOfflineInputAreReported() {
        server.clientExists = false
        val activity = clickWith("ACME")
        await { activity.dialogText() == "Can not connect to the instance. Check the client id." }

        // An empty id is rejected with a snackbar before any request, unlike the unknown client,
        // which gets a dialog after the server answers.
        activity.type("")
        activity.button().performClick()
        await { activity.snackbarText() == "Client id is required." }

        // With no active network info, the connectivity check reports the device offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.type("ACME")
        activity.button().performClick()
        await { activity.snackbarText() == "Please check the internet connection." }
    }

    @Test
    fun failedDownloadIsShownAndItsErrorLogUploadedWithTheEventLoggers() {
        server.apkStatus = 500
        val activity = clickWith("ACME")
        await { activity.dialogText() == "Failed to download the new app." }
        // An event is logged through the OkHttp event logger so the upload below must carry both
        // the failed download's error log and this event.
        KoinJavaComponent.get(OkHttpClientEventLogger::class.java).log("TLS check failed")

        val uploaded = { server.requests.filter { it.first.path!!.endsWith("updater/log/add") }.joinToString { it.second } }
        // Each poll calls sendEventLogs again, so the condition holds only once one upload
        // contains both messages; afterwards the stored error logs must be emptied.
        await {
            KoinJavaComponent.get(MobileWebService::class.java).sendEventLogs("test")
            "Fail to download PVX" in uploaded() && "TLS check failed" in uploaded()
        }
        await { background { UpdaterDatabase.updaterDatabase.appDao().getAllErrorLogs().blockingGet() }.isEmpty() }
    }

    @Test
    fun notificationUpdateWithNewestInstalledSaysSoAndSavesTheClientId() {
        installPvx(AppToUpdate.PVX, 2)
        connect(server)
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.NOTIFICATION_UPDATE_TAG, true)
            .putExtra("CLIENT_ID_TAG", "ACME")
        // Client id and update flag arrive as extras, not typed input, yet the id must still be
        // saved as the last input.
        val activity = startMain(intent).get()

        await { activity.dialogText() == "The latest version is installed." }
        assertEquals("ACME", background { repository.getLastInput() })
    }

    @Test
    fun autoStartThroughNewIntentUpdatesTheAppItNames() {
        connect(server)
        val controller = startMain()
        // newIntent delivers the auto-start extras to an activity that is already running.
        // APP_ID_TAG picks PVX_PLUS, so the request code and the cached bytes are those of the
        // second app.
        controller.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra(MainActivity.AUTO_START_UPDATE_TAG, true)
                .putExtra("CLIENT_ID_TAG", "ACME")
                .putExtra("APP_ID_TAG", AppToUpdate.PVX_PLUS.appId)
        )

        val started = shadowOf(controller.get()).awaitStarted()
        assertEquals(AppToUpdate.PVX_PLUS.installRequestCode, started.requestCode)
        assertArrayEquals(server.apk2, File(app.cacheDir, "app.apk").readBytes())
    }
}
