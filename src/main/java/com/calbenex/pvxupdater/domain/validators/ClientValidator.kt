/*
 * Rejects the diagnostic info when its client flag says the client does not exist.
 */
package com.calbenex.pvxupdater.domain.validators

import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo

/**
 * Validates if client exists
 * */
class ClientValidator : DiagnosticInfoValidator {
    /**
     * The app argument is ignored; only the flag in diagnosticInfo decides the result.
     */
    override fun validate(diagnosticInfo: DiagnosticInfo, app: AppToUpdate): DownloadResult {
        return if (diagnosticInfo.doesClientExist) DownloadResult.SUCCESS
        else DownloadResult.CLIENT_DOES_NOT_EXIST
    }
}
