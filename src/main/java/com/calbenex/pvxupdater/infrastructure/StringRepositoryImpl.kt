/*
 * Maps each StringKey to a localized string from the app resources, so domain code can get text
 * without depending on Android.
 */
package com.calbenex.pvxupdater.infrastructure

import android.content.Context

import com.calbenex.pvxupdater.R
import com.calbenex.pvxupdater.domain.repository.StringRepository
import com.calbenex.pvxupdater.domain.utils.StringKey

class StringRepositoryImpl(val context: Context) : StringRepository {
    /**
     * A key with no entry in the map, such as EMPTY_MESSAGE, returns an empty string instead of
     * null.
     */
    override fun getStringByKey(key: StringKey) = texts[key].orEmpty()

    /**
     * All strings are read once, when the object is built, using that Context's current
     * configuration. A later change of language is not reflected until a new instance is created.
     * NOTIFICATION_TITLE and UPDATE_APP share the same resource, so changing that resource changes
     * both texts.
     */
    private val texts: Map<StringKey, String> = mapOf(
        StringKey.OPEN_APP to context.getString(R.string.open_app),
        StringKey.DOWNLOAD_APP to context.getString(R.string.download),
        StringKey.UPDATE_APP to context.getString(R.string.update),
        StringKey.FAILED_TO_DOWNLOAD_APP to context.getString(R.string.failed_to_download_the_new_app),
        StringKey.FILE_IS_MALFORMED to context.getString(R.string.file_is_malformed_message),
        StringKey.CAN_NOT_CONNECT_TO_INSTANCE to context.getString(R.string.can_not_connect_to_instance),
        StringKey.PVX_NOT_INSTALLED to context.getString(R.string.app_not_installed),
        StringKey.NOTIFICATION_TITLE to context.getString(R.string.update),
        StringKey.NOTIFICATION_MESSAGE to context.getString(R.string.new_pvx_version),
        StringKey.NOTIFICATION_CHANNEL_NAME to context.getString(R.string.notification_channel_name),
        StringKey.NOTIFICATION_CHANNEL_DESCRIPTION to context.getString(R.string.notification_channel_description),
        StringKey.FILE_NOT_SAVED to context.getString(R.string.file_not_saved)
    )

}
