/*
 * Common contract for checks that decide whether an app update may go ahead.
 */
package com.calbenex.pvxupdater.domain.validators

import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo

interface DiagnosticInfoValidator {
    /**
     * Returns SUCCESS to allow the update, or another DownloadResult naming the reason it is
     * refused.
     */
    fun validate(diagnosticInfo: DiagnosticInfo, app: AppToUpdate): DownloadResult
}
