/*
 * Compares the version code of the downloaded package against the installed app and turns the
 * comparison into a DownloadResult. It is one of the validators meant to run inside
 * CompositeDiagnosticInfoValidator.
 */
package com.calbenex.pvxupdater.domain.validators

import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo

/**
 * Validates if new apk version is available and if it has higher version code than current
 * */
class ApkValidator(private val deviceManager: DeviceManager) : DiagnosticInfoValidator {

    override fun validate(diagnosticInfo: DiagnosticInfo, app: AppToUpdate): DownloadResult {
        // The version code from the diagnostic info is read before the install check, so it is
        // read even when nothing is installed.
        val newApkVersionCode = app.getApkVersionCode(diagnosticInfo).toInt()
        if (deviceManager.isPvxInstalled(app)) {
            val currentPvxVersion = deviceManager.getPvxVersion(app)
            // For example, with 12 installed: a new code of 10 gives LOWER_VERSION_AVAILABLE, 12
            // gives NEWEST_VERSION_INSTALLED and 13 gives SUCCESS.
            return when {
                currentPvxVersion > newApkVersionCode -> DownloadResult.LOWER_VERSION_AVAILABLE
                currentPvxVersion == newApkVersionCode -> DownloadResult.NEWEST_VERSION_INSTALLED
                else -> DownloadResult.SUCCESS
            }
        }

        // With no installed copy there is nothing to compare against, so any version counts as an
        // allowed install.
        return DownloadResult.SUCCESS
    }
}
