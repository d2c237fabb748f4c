package com.calbenex.pvxupdater.domain

import com.calbenex.pvxupdater.domain.model.AppToUpdate

/**
 * One onError overload takes a DownloadResult for a given app, the other any thrown failure.
 */
interface UpdatePvxListener {
    //callback after downloading of PVX apk is completed
    fun onDownloadWithSuccess(
        app: AppToUpdate
    )

    //call when any error occurs during downloading
    fun onError(error: DownloadResult, app: AppToUpdate)

    //call this method when any error occurs
    fun onError(exception: Throwable)

    fun onStartDownloading()
}
