/*
 * Checks for and downloads app updates. It reads the stored web host address and last input, asks
 * MobileWebService for DiagnosticInfo, saves the versions it reports and maps it to a
 * DownloadResult through DiagnosticInfoValidator. updatePvx subscribes by itself and reports to
 * the UpdatePvxListener on the main thread, while the other public methods return Observables for
 * the caller to subscribe to. The listener sits in a nullable field, so results and errors
 * arriving before setUpdatePvxListener is called are silently dropped.
 */
package com.calbenex.pvxupdater.domain.usecase

import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.UpdatePvxListener
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.ApplicationState
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.domain.utils.getAsObservable
import com.calbenex.pvxupdater.domain.validators.DiagnosticInfoValidator
import com.calbenex.pvxupdater.infrastructure.webservice.MobileWebService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DownloadAppUseCase(
        private val mobileWebService: MobileWebService,
        private val repository: UpdaterRepository,
        private val deviceManager: DeviceManager,
        private val validators: DiagnosticInfoValidator
) {

    private var updatePvxListener: UpdatePvxListener? = null

    fun setUpdatePvxListener(updatePvxListener: UpdatePvxListener) {
        this.updatePvxListener = updatePvxListener
    }

    /**
     * Unlike isNewPvxAvailable, an empty address ends the stream here instead of falling back to
     * getInfo, and the saved DiagnosticInfo is emitted without being validated.
     */
    fun updateAvailableVersions(): Observable<DiagnosticInfo> {
        // Completes without emitting if the web host address or the last input is empty, or no
        // device id is known.
        return getAsObservable { repository.getWebHostAddress() }
                .filter { it.isNotEmpty() && repository.getLastInput().isNotEmpty() }
                .flatMap { webHostAddress ->
                    deviceManager.getDeviceId()?.let {
                        mobileWebService.getInfoFromUrl(webHostAddress, it)
                    } ?: Observable.empty()
                }
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    repository.saveAvailableVersions(it)
                }
    }

    /**
     * Emits only SUCCESS or LOWER_VERSION_AVAILABLE. Any other result, a missing install or a missing
     * device id ends the stream empty.
     */
    fun isNewPvxAvailable(app: AppToUpdate): Observable<DownloadResult> =
            getAsObservable { repository.getWebHostAddress() }
                    .filter { repository.getLastInput().isNotEmpty() && deviceManager.isPvxInstalled(app) }
                    .flatMap { webHostAddress ->
                        deviceManager.getDeviceId()?.let {
                            // With a non-empty stored address the info comes from that host;
                            // otherwise it is fetched by the last input, which the filter above
                            // has already required to be non-empty.
                            when {
                                webHostAddress.isNotEmpty() -> mobileWebService.getInfoFromUrl(webHostAddress, it)
                                else -> mobileWebService.getInfo(repository.getLastInput())
                            }
                        } ?: Observable.empty()
                    }
                    .doOnNext {
                        // Versions are saved before validation, so they stay stored even when the
                        // result is filtered out below; no subscribeOn is applied in this chain,
                        // so the calls run on the thread that subscribes.
                        repository.saveAvailableVersions(it)
                    }
                    .map { validateDiagnosticInfo(it, app) }
                    .doOnNext { mobileWebService.sendEventLogs("isNewPvxAvailable doOnNext") }
                    .filter { it == DownloadResult.SUCCESS || it == DownloadResult.LOWER_VERSION_AVAILABLE }

    fun updatePvx(clientId: String, app: AppToUpdate) {
        // Without a device id nothing is fetched and the listener hears nothing.
        if (deviceManager.getDeviceId() == null) {
            return
        }
        // Info is fetched by the clientId argument, not the stored last input, and the Disposable
        // from subscribe is discarded, so the chain runs until it ends on its own.
        mobileWebService.getInfo(clientId)
                .doOnNext { diagnosticInfo ->
                    repository.saveAvailableVersions(diagnosticInfo)
                    mobileWebService.sendEventLogs("updatePvx doOnNext")
                }
                .switchMap { diagnosticInfo ->
                    val result = validateDiagnosticInfo(diagnosticInfo, app)
                    // switchMap drops an unfinished download when a newer DiagnosticInfo arrives;
                    // any result other than SUCCESS passes straight through as a one-item
                    // Observable.
                    return@switchMap when (result) {
                        DownloadResult.SUCCESS -> {
                            // This runs upstream of observeOn, so it is handed to the main thread
                            // itself.
                            AndroidSchedulers.mainThread().scheduleDirect { updatePvxListener?.onStartDownloading() }
                            // The DownloadResult values from downloadApp go through the same
                            // last-input check and listener dispatch as validation results.
                            mobileWebService.downloadApp(diagnosticInfo, app)
                        }
                        else -> Observable.just(result)
                    }
                }
                .doOnNext { result -> saveClientIdAsLastInput(result, clientId) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    onDownloadResult(result, app)
                }) { error ->
                    onUpdatePvxError("updatePvx", error)
                }
    }

    private fun saveClientIdAsLastInput(result: DownloadResult?, clientId: String) {
        if (result == null) {
            return
        }
        // Only NEWEST_VERSION_INSTALLED saves clientId as the last input; for example, when the
        // validator returns it, clientId is stored and the listener still gets onError with that
        // result.
        if (result == DownloadResult.NEWEST_VERSION_INSTALLED) {
            repository.saveLastInput(clientId)
        }
    }

    private fun validateDiagnosticInfo(diagnosticInfo: DiagnosticInfo, appToUpdate: AppToUpdate): DownloadResult {
        return validators.validate(diagnosticInfo, appToUpdate)
    }

    private fun onDownloadResult(result: DownloadResult, app: AppToUpdate) {
        // With no listener set the result is dropped; every result except SUCCESS, including
        // NEWEST_VERSION_INSTALLED, is reported through onError.
        updatePvxListener?.let {
            when (result) {
                DownloadResult.SUCCESS -> it.onDownloadWithSuccess(app)
                else -> it.onError(result, app)
            }
        }
    }

    /**
     * Notifies the listener, stores the error and sends event logs under the tag; the Completable
     * from insertNewError is not subscribed to here, so this does not wait for the insert.
     */
    fun onUpdatePvxError(tag: String, error: Throwable) {
        updatePvxListener?.onError(error)
        repository.insertNewError(tag , error)
        mobileWebService.sendEventLogs(tag)
    }

    fun getApplicationState(userInput: String): Observable<ApplicationState> {
        // Reads the stored PVX version and the last input together in one step.
        return getAsObservable { Pair(repository.getAvailableVersion(AppToUpdate.PVX), repository.getLastInput()) }
                .map { (availableVersion, clientId) ->
                    when {
                        // READY_TO_OPEN needs PVX installed, its version equal to the stored one
                        // and userInput equal to the stored last input; for example, installed 5,
                        // stored 5, input "A" against stored "B" gives READY_TO_UPDATE.
                        deviceManager.isPvxInstalled(AppToUpdate.PVX)
                                && deviceManager.getPvxVersion(AppToUpdate.PVX) == availableVersion
                                && userInput == clientId -> ApplicationState.READY_TO_OPEN
                        deviceManager.isPvxInstalled(AppToUpdate.PVX) -> ApplicationState.READY_TO_UPDATE
                        else -> ApplicationState.READY_TO_DOWNLOAD
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
    }
}
