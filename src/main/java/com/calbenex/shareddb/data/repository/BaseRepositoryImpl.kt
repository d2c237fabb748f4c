/*
 * Stores string settings through content providers using the context's content resolver. Shared
 * operations target each URI in UriProvider.pvxSharedDbUris that passes checkUriResource, while
 * private ones use only UriProvider.authority. Reads query with the key as the selection and take
 * the "value" column of the first row. Writes insert key/value ContentValues, and deletes match
 * "key = ?". The context comes from the delegated AppDataProvider.
 */
package com.calbenex.shareddb.data.repository

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import com.calbenex.shareddb.AppDataProvider
import com.calbenex.shareddb.data.utils.UriProvider

class BaseRepositoryImpl(
    private val appDataProvider: AppDataProvider
) : BaseRepository, AppDataProvider by appDataProvider {

    /**
     * Returns the first non-null value found among the available shared providers, in list order;
     * the sequence is lazy, so providers after the one that answers are never queried.
     */
    override fun getSharedSetting(key: String): String? {
        return context.run {
            UriProvider.pvxSharedDbUris
                .asSequence()
                .filter { UriProvider.checkUriResource(this, it) }
                .mapNotNull {
                    getSetting(it, key)
                }
                .firstOrNull()
        }
    }

    override fun getPrivateSetting(key: String): String? {
        // Null when authority is null or fails checkUriResource.
        return doOnPrivateContentProvider { uri -> getSetting(uri, key) }
    }

    private fun getSetting(
        uri: Uri,
        key: String
    ): String? {
        // Null when the resolver or the query returns null; the key is passed unchanged as the
        // selection string.
        context.contentResolver?.query(
            UriProvider.appendPathToUri(uri),
            null,
            key,
            null,
            null
        )?.run {
            val result = getStringValueFromCursor(this)
            close()
            return result
        }
        return null
    }

    /**
     * Null for a null or empty cursor, or when reading throws, for example when there is no
     * "value" column.
     */
    private fun getStringValueFromCursor(cursor: Cursor?): String? =
        cursor?.takeIf { it.count > 0 }
            ?.runCatching {
                moveToFirst()
                getString(getColumnIndexOrThrow("value"))
            }?.getOrNull()

    override fun setSharedSetting(key: String, value: String) {
        context.run {
            // Writes go to every available shared provider, while shared reads stop at the first
            // provider that returns a value.
            doOnEachContentProvider { uri ->
                setSetting(uri, key, value)
            }
        }
    }

    override fun setPrivateSetting(key: String, value: String) {
        doOnPrivateContentProvider { uri ->
            setSetting(uri, key, value)
        }
    }

    private fun setSetting(uri: Uri, key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        context.contentResolver.insert(
            UriProvider.appendPathToUri(uri),
            values
        )
    }

    override fun deleteSharedSetting(key: String) {
        // Deletes, like writes, reach every available shared provider.
        doOnEachContentProvider { uri ->
            deleteSetting(uri, key)
        }
    }

    override fun deletePrivateSetting(key: String) {
        doOnPrivateContentProvider { uri ->
            deleteSetting(uri, key)
        }
    }

    private fun deleteSetting(uri: Uri, key: String) {
        context.contentResolver?.delete(
            UriProvider.appendPathToUri(uri),
            "key = ?",
            arrayOf(key)
        )
    }

    private fun doOnEachContentProvider(action: (Uri) -> Unit) {
        context.run {
            UriProvider.pvxSharedDbUris
                .filter { UriProvider.checkUriResource(this, it) }
                .forEach(action)
        }
    }

    private fun <T> doOnPrivateContentProvider(action: (Uri) -> T?): T? =
        context.let { UriProvider.authority?.takeIf { authority -> UriProvider.checkUriResource(it, authority) } }
            ?.let(action)
}
