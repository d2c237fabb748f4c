/*
 * Implements the repository over Room, storing settings as string key/value rows and error logs as
 * rows built from a throwable plus device and build details. Writes run on the io scheduler and
 * return without waiting, while setting reads run on the caller's thread. An in-memory map covers
 * the gap between a setting write and its row landing, so reads see the newest value. The database
 * field reads UpdaterDatabase.updaterDatabase at construction, so createDatabase has to have run
 * before this class is built.
 */
package com.calbenex.pvxupdater.infrastructure.db

import android.os.Build

import com.calbenex.pvxupdater.BuildConfig
import com.calbenex.pvxupdater.UpdaterApplication
import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo
import com.calbenex.pvxupdater.domain.repository.ErrorLog
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.domain.utils.getExceptionStackTrace
import com.calbenex.pvxupdater.infrastructure.db.entities.ErrorLogEntity
import com.calbenex.pvxupdater.infrastructure.db.entities.SettingsEntity
import com.calbenex.pvxupdater.infrastructure.utils.DateUtil

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class UpdaterRepositoryImpl(
    private val deviceManager: DeviceManager
) : UpdaterRepository {
    private val database = UpdaterDatabase.updaterDatabase
    // Holds values that are not yet written to the database
    private val settingsCache = ConcurrentHashMap<String, String>()

    /**
     * Returns at once. The mapping and the insert both run on the io scheduler, started here; the
     * returned Completable completes once the row is written.
     */
    override fun insertNewError(tag: String, exception: Throwable): Completable =
        Single
            .just(exception)
            .subscribeOn(Schedulers.io())
            .map { mapToErrorLogEntity(tag, it) }
            .doOnSuccess { database.appDao().insertNewError(it) }
            .ignoreElement()
            .cache()
            .apply { subscribe() }

    /**
     * The cache entry lets getSetting return the value before the background write finishes. It is
     * removed once the row is saved, unless a newer value for the key has replaced it.
     */
    override fun saveSetting(key: String, value: String) {
        settingsCache[key] = value
        Single
            .just(SettingsEntity(key, value))
            .subscribeOn(Schedulers.io())
            .subscribe {
                database.appDao().saveSettings(it)
                // Two-argument remove drops the entry only if it still holds this value; e.g.
                // saving A then B keeps B cached after A's write finishes.
                settingsCache.remove(key, value)
            }
    }

    private fun getSetting(key: String): String {
        // Lookup order is cache, then stored row, then an empty string when neither has the key,
        // which callers read as unset.
        return settingsCache[key] ?: database.appDao().getSetting(key)?.value ?: ""
    }


    override fun deleteLogs(errorLogs: List<Long>) {
        // Ids are grouped into batches of at most 999 so each DELETE's IN list stays within that
        // many bound variables; e.g. 2500 ids become three deletes of 999, 999 and 502.
        Observable.fromIterable(errorLogs)
            .subscribeOn(Schedulers.io())
            .buffer(SQLITE_LIMIT_VARIABLE_NUMBER)
            .subscribe {
                database.appDao().deleteLogs(it)
            }
    }

    /**
     * The query runs on subscription, and each stored log is emitted as its own item.
     */
    override fun getAllErrorLogs(): Flowable<ErrorLog> = database
            .appDao()
            .getAllErrorLogs()
            .flattenAsFlowable { list -> list }

    override fun getLastInput() = getSetting(LAST_INPUT)


    /**
     * Stored upper-cased with the default locale, so getLastInput and getClientId return the
     * upper-case form.
     */
    override fun saveLastInput(lastInput: String) =
        saveSetting(LAST_INPUT, lastInput.uppercase(Locale.getDefault()))
    override fun saveWebHostAddress(webHostAddress: String) =
        saveSetting(WEB_HOST_ADDRESS, webHostAddress)

    override fun saveAvailableVersions(diagnosticInfo: DiagnosticInfo) {
        // Writes one setting per AppToUpdate value, each keyed by the prefix plus its appId.
        AppToUpdate.values().forEach { appToUpdate ->
            saveSetting(
                AVAILABLE_VERSION_KEY_PREFIX + appToUpdate.appId,
                appToUpdate.getApkVersionCode(diagnosticInfo).toString()
            )
        }
    }

    /**
     * Takes the text after the last dot of the last input, trimmed; e.g. "AB.C12 " gives "C12",
     * and an input with no dot comes back whole, trimmed.
     */
    override fun getClientId() = getLastInput().substringAfterLast(".").trim()

    override fun getWebHostAddress() = getSetting(WEB_HOST_ADDRESS)

    override fun getAvailableVersion(app: AppToUpdate): Int {
        val value = getSetting(AVAILABLE_VERSION_KEY_PREFIX + app.appId)
        // A missing key reads as 0; any other value is parsed with toInt, matching what
        // saveAvailableVersions writes.
        return if (value == "") 0 else value.toInt()
    }

    /**
     * Runs inside the io map step, so the getLastInput database read happens off the caller's
     * thread. A null exception message becomes the text "null" before " Thrown from:".
     */
    private fun mapToErrorLogEntity(tag: String, exception: Throwable) =
        ErrorLogEntity(
            clientId = getLastInput(),
            stacktrace = exception.getExceptionStackTrace(),
            message = exception.message + " Thrown from: $tag",
            detail = BuildConfig.APPLICATION_ID,
            appVersion = BuildConfig.VERSION_NAME,
            environmentInfo = environmentInfo,
            createdTimestamp = DateUtil().getFormatted(),
            correlationId = UpdaterApplication.correlationId,
        )

    /**
     * Rebuilt on each read, so every error row records the device id and Build fields at the
     * moment it was created.
     */
    private val environmentInfo: String
        get() = """
************ DEVICE INFORMATION ***********
DeviceId: ${deviceManager.getDeviceId()}
Brand: ${Build.BRAND}
Device: ${Build.DEVICE}
Model: ${Build.MODEL}
Id: ${Build.ID}
Product: ${Build.PRODUCT}

************ FIRMWARE ************
SDK: ${Build.VERSION.SDK_INT}
Release: ${Build.VERSION.RELEASE}
Incremental: ${Build.VERSION.INCREMENTAL}
"""

    companion object {
        private const val LAST_INPUT = "LAST_INPUT"
        private const val WEB_HOST_ADDRESS = "WEB_HOST_ADDRESS"
        private const val AVAILABLE_VERSION_KEY_PREFIX = "AVAILABLE_VERSION_OF_"
        private const val SQLITE_LIMIT_VARIABLE_NUMBER = 999
    }
}
