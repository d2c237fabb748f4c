/*
 * Lets several DiagnosticInfoValidator checks act as one, so callers hold a single validator.
 */
package com.calbenex.pvxupdater.domain.validators

import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.model.DiagnosticInfo

// runs the validators in order and returns the first result that is not SUCCESS
class CompositeDiagnosticInfoValidator(private vararg val validators: DiagnosticInfoValidator) :
    DiagnosticInfoValidator {

    override fun validate(diagnosticInfo: DiagnosticInfo, app: AppToUpdate): DownloadResult {
        // The order of the constructor arguments is the order of the checks. Validators after the
        // first failure are never called, so a cheap or required check should come first.
        validators.forEach {
            val validationResult = it.validate(diagnosticInfo, app)
            if (validationResult != DownloadResult.SUCCESS)
                return validationResult
        }

        // With no validators passed, the result is SUCCESS.
        return DownloadResult.SUCCESS
    }

}
