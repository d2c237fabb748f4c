/*
 * Base class for the Robolectric tests. Before each test it resets library singletons, starts
 * androidx-startup so that WorkManager exists, sets ANDROID_ID and marks the network validated.
 * After each test it stops Koin, restores the uncaught-exception handler, cancels all work and
 * empties the database. Its helpers grant the phone permission, register a fake installed PVX,
 * point the repository at a TestServer, start MainActivity and read its views. The companion idles
 * the main looper and runs blocking work off the main thread.
 */
package com.calbenex.pvxupdater

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.infrastructure.db.UpdaterDatabase
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Android's part for each test: the Application from the manifest (made by Robolectric), the
 * androidx-startup provider that initializes WorkManager, an ANDROID_ID; afterwards Koin is
 * stopped and the app's database emptied.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostSetup {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, before MainActivity can install another handler,
     * and restored in stopHost.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun startHost() {
        // A new Application and data dir each test: singletons holding the last ones go.
        for ((type, field) in listOf(
            FileProvider::class.java to "sCache",
            AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance"
        )) {
            // A field holding a HashMap is cleared in place, and any other field is nulled. The
            // elvis branch runs only when the cast gives null, because clear returns Unit.
            type.getDeclaredField(field).apply { isAccessible = true }.run { (get(null) as? HashMap<*, *>)?.clear() ?: set(null, null) }
        }
        // Registers the startup provider under this authority so that its initializers run as they
        // would on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calbenex.pvxupdater.androidx-startup")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        // An online device's network is validated, which WorkManager's CONNECTED constraint asks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the current active network, so the validated flag
        // applies to the network the app sees.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stopHost() {
        // Stopped so the next test can start Koin again, since startKoin fails while a Koin
        // application is already running.
        stopKoin()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        WorkManager.getInstance(app).cancelAllWork()
        // Room work is not allowed on the main thread, hence background.
        background { UpdaterDatabase.updaterDatabase.clearAllTables() }
    }

    fun grantPhoneState() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    /**
     * Both fields are set so the version reads the same whether code uses the deprecated int field
     * or longVersionCode.
     */
    fun installPvx(app: AppToUpdate, versionCode: Int) = shadowOf(this.app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = app.appId
            @Suppress("DEPRECATION")
            this.versionCode = versionCode
            longVersionCode = versionCode.toLong()
        })

    val repository: UpdaterRepository get() = KoinJavaComponent.get(UpdaterRepository::class.java)

    /**
     * "ACME" matches the client segment of TestServer's base URL.
     */
    fun connect(server: TestServer) {
        grantPhoneState()
        repository.saveWebHostAddress(server.base)
        repository.saveLastInput("ACME")
    }

    /**
     * idle runs everything posted to the main looper during setup before the controller is
     * returned.
     */
    fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun MainActivity.button(): Button = findViewById(R.id.action_button)
    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun MainActivity.dialog(): DialogFragment? =
        supportFragmentManager.findFragmentByTag("DIALOG") as DialogFragment?
    fun MainActivity.dialogText(): String? = dialog()?.dialog?.run {
        (findViewById(R.id.progress_message) ?: findViewById<TextView>(android.R.id.message))?.text?.toString()
    }
    fun MainActivity.snackbarText(): String? =
        findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    fun MainActivity.type(clientId: String) = findViewById<EditText>(R.id.updater_client_id).setText(clientId)

    companion object {
        const val ANDROID_ID = "a1b2c3d4e5f60789"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Idles the main looper until the condition holds, for up to 10 seconds. */
        fun await(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                if (System.currentTimeMillis() > end) fail("condition not met in time")
                idle()
                // Sleeping between idles gives work on other threads, such as Rx io or WorkManager
                // executors, time to post its results.
                Thread.sleep(10)
            }
        }

        /** Runs where Room allows database work: off the main thread. */
        fun <T : Any> background(block: () -> T): T =
            Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()
    }
}
