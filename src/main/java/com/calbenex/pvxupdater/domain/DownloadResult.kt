/*
 * Outcomes of a download or install attempt; failures carry a user-facing message key, while the
 * last three default to StringKey.EMPTY_MESSAGE.
 */
package com.calbenex.pvxupdater.domain

import com.calbenex.pvxupdater.domain.utils.StringKey

enum class DownloadResult(val messageKey: StringKey = StringKey.EMPTY_MESSAGE) {
    FILE_NOT_SAVED(StringKey.FILE_NOT_SAVED),
    FAILED_TO_DOWNLOAD(StringKey.FAILED_TO_DOWNLOAD_APP),
    APK_NOT_INSTALLED(StringKey.PVX_NOT_INSTALLED),
    MALFORMED_FILE(StringKey.FILE_IS_MALFORMED),
    CLIENT_DOES_NOT_EXIST(StringKey.CAN_NOT_CONNECT_TO_INSTANCE),

    LOWER_VERSION_AVAILABLE,
    NEWEST_VERSION_INSTALLED,
    SUCCESS
}
