/*
 * Keys that domain code uses to ask StringRepository for UI and notification text without touching
 * Android resources.
 */
package com.calbenex.pvxupdater.domain.utils

enum class StringKey {
    OPEN_APP,
    DOWNLOAD_APP,
    UPDATE_APP,
    FILE_NOT_SAVED,
    FAILED_TO_DOWNLOAD_APP,
    PVX_NOT_INSTALLED,
    FILE_IS_MALFORMED,
    CAN_NOT_CONNECT_TO_INSTANCE,
    /**
     * StringRepositoryImpl has no entry for this key, so a lookup of it returns an empty string.
     */
    EMPTY_MESSAGE,
    NOTIFICATION_TITLE,
    NOTIFICATION_MESSAGE,
    NOTIFICATION_CHANNEL_NAME,
    NOTIFICATION_CHANNEL_DESCRIPTION
}
