/*
 * Declares the storage the use case relies on. It records an error as a Completable, streams
 * stored error logs and deletes logs given a list of Long values. It reads or saves the web host
 * address, the last input, available versions per app and plain key-value settings.
 */
package com.calbenex.pvxupdater.domain.repository

import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo

import io.reactivex.Completable
import io.reactivex.Flowable

interface UpdaterRepository {
    /**
     * Stores the error in the background; the returned Completable lets a caller wait for it.
     */
    fun insertNewError(tag: String, exception: Throwable): Completable
    fun getAllErrorLogs(): Flowable<ErrorLog>
    fun deleteLogs(errorLogs: List<Long>)
    fun getClientId(): String
    fun getWebHostAddress(): String
    fun getAvailableVersion(app: AppToUpdate): Int
    fun saveAvailableVersions(diagnosticInfo: DiagnosticInfo)
    fun saveWebHostAddress(webHostAddress: String)
    fun saveLastInput(lastInput: String)
    fun getLastInput(): String
    fun saveSetting(key : String, value : String)
}
