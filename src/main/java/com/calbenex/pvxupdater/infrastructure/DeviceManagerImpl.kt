/*
 * Implements DeviceManager on Android. It reads the device id from the shared data provider only
 * while the permission to read device data is granted. It also saves and checks downloaded APKs,
 * reads installed versions from the package manager, and enqueues or cancels WorkManager jobs and
 * notifications. Install and uninstall go through AppInstaller and need the Activity that attach
 * sets and detach clears, so between detach and the next attach they do nothing. reloadDeviceId
 * pushes id changes to the listener given to setDeviceIdListener.
 */
package com.calbenex.pvxupdater.infrastructure

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.OnDeviceIdChangedListener
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.infrastructure.utils.AppInstaller
import com.calbenex.pvxupdater.infrastructure.workers.CheckUpdatesWorker
import com.calbenex.pvxupdater.infrastructure.workers.StartUpdatesWorker
import com.calbenex.shareddb.AppDataProvider
import com.calbenex.shareddb.SharedDataProvider

import okhttp3.ResponseBody

import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

class DeviceManagerImpl(
    private val appDataProvider: AppDataProvider,
    private val appInstaller: AppInstaller,
    private val sharedDataProvider: SharedDataProvider
) : DeviceManager {

    private val context: Context
        get() = appDataProvider.context

    private var activity: Activity? = null
    private var deviceIdListener: OnDeviceIdChangedListener? = null

    /**
     * Null while the permission to read device data is not granted.
     */
    @Volatile
    private var deviceId: String? = loadDeviceId()

    private fun loadDeviceId() =
        if (appDataProvider.hasPermissionToReadDeviceData()) sharedDataProvider.deviceId else null

    override fun getDeviceId() = deviceId

    /**
     * Notifies only when the id changed to a non-null value. A change to null, as when the
     * permission is withdrawn, is stored silently, and with no listener set a new id is only
     * stored.
     */
    override fun reloadDeviceId() {
        val newDeviceId = loadDeviceId()
        if (newDeviceId != deviceId) {
            deviceId = newDeviceId
            newDeviceId?.let { deviceIdListener?.onDeviceIdChanged(it) }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    @Suppress("DEPRECATION")
    override fun isOnline() =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true

    /**
     * Writes the file where AppInstaller reads it and compares its MD5, as upper-case hex, with
     * checkSum.
     */
    override fun saveFile(responseBody: ResponseBody, checkSum: String): DownloadResult {
        // DigestInputStream feeds every byte that copyTo reads into digest, so the hash covers
        // exactly what was written and the file is never read back.
        val digest = MessageDigest.getInstance("MD5")
        responseBody.byteStream().use { input ->
            File(context.cacheDir, AppInstaller.APK_FILE_NAME).outputStream().use { output ->
                DigestInputStream(input, digest).copyTo(output)
            }
        }
        // Two upper-case hex digits per byte give 32 characters for MD5's 16 bytes, and a negative
        // byte such as -1 prints as "FF". A lower-case checkSum therefore never matches.
        val md5 = digest.digest().joinToString("") { "%02X".format(it) }
        return if (md5 == checkSum) DownloadResult.SUCCESS else DownloadResult.MALFORMED_FILE
    }

    private fun getPackageInfo(app: AppToUpdate): PackageInfo? =
        try {
            context.packageManager.getPackageInfo(app.appId, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /**
     * A package that is not installed reads as version 0.
     */
    override fun getPvxVersion(app: AppToUpdate) =
        getPackageInfo(app)?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: 0

    override fun isPvxInstalled(app: AppToUpdate) = getPackageInfo(app) != null

    override fun openPvx(app: AppToUpdate) {
        context.packageManager.getLaunchIntentForPackage(app.appId)?.let { context.startActivity(it) }
    }

    /**
     * This is not unique work, so each call enqueues another StartUpdatesWorker run.
     */
    override fun scheduleUpdatesNotification() {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(StartUpdatesWorker::class.java))
    }

    override fun cancelPendingNotifications() {
        WorkManager.getInstance(context).cancelUniqueWork(CheckUpdatesWorker.CHECK_UPDATES_WORKER_TAG)
        NotificationManagerCompat.from(context).cancelAll()
    }

    override fun installPvx(app: AppToUpdate) {
        activity?.let { appInstaller.installApp(it, app) }
    }

    override fun uninstallPvx(app: AppToUpdate) {
        activity?.let { appInstaller.uninstallApp(it, app) }
    }

    override fun attach(activity: Activity) {
        this.activity = activity
    }

    override fun detach() {
        activity = null
    }

    override fun setDeviceIdListener(listener: OnDeviceIdChangedListener) {
        deviceIdListener = listener
    }
}
