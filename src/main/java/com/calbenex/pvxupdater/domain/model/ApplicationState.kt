/*
 * Maps the action the app can take next to the message key shown for it.
 */
package com.calbenex.pvxupdater.domain.model

import com.calbenex.pvxupdater.domain.utils.StringKey

enum class ApplicationState(val messageKey: StringKey) {
    READY_TO_DOWNLOAD(StringKey.DOWNLOAD_APP),
    READY_TO_UPDATE(StringKey.UPDATE_APP),
    READY_TO_OPEN(StringKey.OPEN_APP)
}
