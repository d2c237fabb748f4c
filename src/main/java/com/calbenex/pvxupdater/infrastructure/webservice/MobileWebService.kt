/*
 * Talks to the updater server for three jobs: fetching diagnostic info for this device,
 * downloading an app's APK, and uploading stored error logs in batches. On login it tries each
 * candidate host for a client id in turn. It saves the first host that answers, together with that
 * client id, and later calls with the same client id reuse the saved host. Downloads and log
 * uploads go to the saved host with a Basic Authorization header built from the device id and the
 * stored client id. A flag shared by all instances keeps log uploads from overlapping.
 */
package com.calbenex.pvxupdater.infrastructure.webservice

import com.calbenex.okhttpclientprovider.OkHttpClientProvider
import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.ServerType
import com.calbenex.pvxupdater.domain.exceptions.FailToDownloadPvxException
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo
import com.calbenex.pvxupdater.domain.model.EventLog
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.domain.utils.getAsObservable
import com.calbenex.pvxupdater.domain.utils.toBase64
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Response

class MobileWebService(
    private val repository: UpdaterRepository,
    private val deviceManager: DeviceManager,
    private val okHttpClientProvider: OkHttpClientProvider,
) {
    companion object {
        private const val ERRORS_BATCH_SIZE = 100

        /**
         * Lives in the companion object, so one upload at a time is allowed across every
         * MobileWebService instance.
         */
        private val isSendingLogs = AtomicBoolean(false)
    }

    private fun getAuthorization(): String = "Basic " + getAuthorizationToken(repository.getClientId())
    /**
     * The token is the text "deviceId@clientId" encoded with toBase64, and it is sent after the
     * "Basic " prefix.
     */
    private fun getAuthorizationToken(clientId: String) =  "${deviceManager.getDeviceId()}@$clientId".toBase64()

    fun getInfoFromUrl(webHostAddress: String, deviceId: String): Observable<DiagnosticInfo> = ServiceFactory.createRetrofitService(
        webHostAddress,
        okHttpClientProvider,
    ).infoForDevice(deviceId)

    fun getInfo(clientId: String): Observable<DiagnosticInfo> =
        getAsObservable { repository.getWebHostAddress() }.flatMap { webHostAddress ->
            deviceManager.getDeviceId()?.let { deviceId ->
                if (shouldUseSavedUrl(webHostAddress, clientId)) {
                    // A refresh for the client id that last logged in successfully asks only the
                    // saved host.
                    getInfoFromUrl(webHostAddress, deviceId)
                } else {
                    // Any other client id is treated as a fresh login, and every candidate host is
                    // probed.
                    getInfoFromClientId(clientId, deviceId)
                }
            }
        }

    /**
     * Each host gets a cold request, and reduce chains them with onErrorResumeNext. For hosts [A,
     * B], A is asked first and B only if A fails, so B's error is the one that reaches the
     * subscriber. An empty host list makes reduce throw.
     */
    private fun getInfoFromClientId(clientId: String, deviceId: String): Observable<DiagnosticInfo> =
        ServerType.getHostAddress(clientId)
            .map { hostAddress -> getInfoObservable(clientId, deviceId, hostAddress) }
            .reduce { acc, observable -> acc.onErrorResumeNext(observable) }

    /**
     * If we have hit this method than we know the user is trying to do a fresh login
     * so lets attempt to get the diagnostic off the endpoints & save the input and
     * webHostAddress on success.
     */
    private fun getInfoObservable(providedClientId: String, deviceId: String, hostAddress: String): Observable<DiagnosticInfo> =
        getInfoFromUrl(hostAddress, deviceId).doOnNext {
            // Runs only when a host returns info, so a failing host leaves the saved client id and
            // address untouched.
            repository.saveLastInput(providedClientId)
            repository.saveWebHostAddress(hostAddress)
        }

    /**
     * If there is a saved webHostAddress and prior to that, the user has successfully
     * logged in using a clientId then assume that the user is trying to refresh credentials
     */
    private fun shouldUseSavedUrl(webHostAddress: String, clientId: String): Boolean {
        val lastInput = repository.getLastInput()
        // For example, with a non-blank saved host and last input "abc", client id "abc" gives
        // true and "abd" gives false.
        return webHostAddress.isNotBlank() && lastInput.isNotEmpty() && lastInput == clientId
    }

    fun downloadApp(diagnosticInfo: DiagnosticInfo, app: AppToUpdate): Observable<DownloadResult> =
        ServiceFactory.createRetrofitService(
            repository.getWebHostAddress(),
            okHttpClientProvider,
        )
            .getApk(getAuthorization(), app.getApkDownloadUrl(diagnosticInfo))
            .onErrorResumeNext(Observable.error(FailToDownloadPvxException(app)))
            .map { responseBody ->
                try {
                    // Receives the expected MD5 hash upper-cased. Any exception while saving
                    // becomes FILE_NOT_SAVED, and the stream does not error.
                    deviceManager.saveFile(
                        responseBody,
                        app.getApkMD5Hash(diagnosticInfo).uppercase(Locale.getDefault())
                    )
                } catch (e: Exception) {
                    repository.insertNewError("error during saving file", e)
                    DownloadResult.FILE_NOT_SAVED
                }
            }

    fun sendEventLogs(sendErrorTriggerTag: String) {
        // Because of short-circuiting, an offline device returns before touching the flag.
        // Otherwise compareAndSet claims the flag, or returns at once if an upload already holds
        // it.
        if (!deviceManager.isOnline() || !isSendingLogs.compareAndSet(false, true)) return // do not send logs if the device have no internet or we are sending logs

        // Ids are collected as logs stream past. Logs without an id are still sent but are never
        // listed for deletion.
        val errorLogsToDelete = mutableListOf<Long>()

        repository.getAllErrorLogs().doOnNext { errorLog ->
            errorLog.id?.let { errorId ->
                errorLogsToDelete.add(errorId)
            }
        }
            .map { EventLog(it, sendErrorTriggerTag) }
            .buffer(ERRORS_BATCH_SIZE)
            .concatMap { errorsBatch ->
                sendEventLogs(repository.getWebHostAddress(), errorsBatch)
            }
            .doOnTerminate {
                // doOnTerminate runs on both completion and error, so the flag is released and the
                // collected ids are deleted either way.
                isSendingLogs.set(false)
                repository.deleteLogs(errorLogsToDelete)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({

            }, {
                // An upload failure is stored as a new error log, which later uploads will pick
                // up.
                repository.insertNewError("error during sending logs", it)
            })
    }

    private fun sendEventLogs(url: String, logs: List<EventLog>): Flowable<Response<RetrofitResponse<Boolean>>> =
        if (url.isEmpty()) {
            // With no saved host address, no request is made for the batch.
            Flowable.empty()
        } else {
            ServiceFactory.createRetrofitService(
                url,
                okHttpClientProvider,
            )
                .addEventLog(getAuthorization(), logs)
        }
}
