/*
 * Exception whose message names the app that failed to download.
 */
package com.calbenex.pvxupdater.domain.exceptions

import com.calbenex.pvxupdater.domain.model.AppToUpdate

class FailToDownloadPvxException(app: AppToUpdate) : Exception("Fail to download ${app.name}")
