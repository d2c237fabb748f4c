package com.calbenex.pvxupdater.domain

import android.app.Activity
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import okhttp3.ResponseBody

/**
 * This interface collects all tools necessary to perform update operations.
 */
interface DeviceManager {

    /**
     * Holds the value as last loaded; call reloadDeviceId() to pick up a change in storage.
     */
    fun getDeviceId(): String?

    /**
     * Load current device id from storage.
     */
    fun reloadDeviceId()

    /**
     * Check if connection network available
     */
    fun isOnline(): Boolean

    /**
     * Store file to internal storage and verify checksum.
     */
    @Throws(Exception::class)
    fun saveFile(responseBody: ResponseBody, checkSum: String): DownloadResult

    /**
     * Get version of PVX application.
     */
    fun getPvxVersion(app: AppToUpdate): Int

    /**
     * Open installed PVX application after update.
     */
    fun openPvx(app: AppToUpdate)

    /**
     * Schedule run PVX update notifications.
     */
    fun scheduleUpdatesNotification()

    /**
     * Cancel notifications. They will not be displayed anymore or they will be automatically removed if they has been displayed before.
     */
    fun cancelPendingNotifications()

    /**
     * Check if PVX application is installed.
     */
    fun isPvxInstalled(app: AppToUpdate): Boolean

    /**
     * Install PVX from APK file.
     */
    fun installPvx(app: AppToUpdate)

    /**
     * Counterpart of installPvx; each AppToUpdate gives a separate uninstallRequestCode for this,
     * distinct from its install code.
     */
    fun uninstallPvx(app: AppToUpdate)

    /**
     * Attach given activity to device manager instance. This allows to use many functions connected with update.
     */
    fun attach(activity: Activity)

    /**
     * Detach previously attached activity.
     */
    fun detach()

    /**
     *  Set a listener to be called whenever the device ID changes.
     */
    fun setDeviceIdListener(listener: OnDeviceIdChangedListener)
}
