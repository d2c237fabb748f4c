/*
 * Content provider over one SQLite key/value settings table opened through SharedSettingDBHelper.
 * attachInfo registers the authority with UriProvider and maps authority/SharedSetting to the only
 * match code. Any other URI makes query, insert, update and delete throw IllegalStateException.
 * Writes that change rows notify observers of the URI, and query cursors watch that URI.
 */
package com.calbenex.shareddb.data.db

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import com.calbenex.shareddb.data.utils.UriProvider

class PvxContentProvider :
    ContentProvider() {
    /**
     * Stays null if onCreate had no context; then every operation returns null or 0.
     */
    private var openHelper: SharedSettingDBHelper? = null
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    override fun onCreate(): Boolean {
        var isSuccess = false
        val context = context
        if (context != null) {
            openHelper = SharedSettingDBHelper(context)
            isSuccess = true
        }
        return isSuccess
    }

    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        // super.attachInfo runs onCreate, so openHelper exists before the URI is registered.
        super.attachInfo(context, info)
        if (info != null) {
            UriProvider.registerMyAuthority(info.authority)
            // Matches only the exact table path; a path with an appended row id does not match and
            // throws.
            uriMatcher.addURI(info.authority, SharedSettingTableConstants.TABLE_NAME, SETTINGS_TABLE)
        }
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return when (uriMatcher.match(uri)) {
            SETTINGS_TABLE -> getSetting(uri, selection)
            else -> throw IllegalStateException("$UNKNOWN_URI_TEXT$uri")
        }
    }

    /**
     * Treats selection as the key value, not a SQL clause: selection "foo" gives WHERE key =
     * 'foo'. Projection, selectionArgs and sortOrder are ignored.
     */
    private fun getSetting(uri: Uri, selection: String?): Cursor? {
        val context = context ?: return null
        return openHelper?.readableDatabase?.query(
            SharedSettingTableConstants.TABLE_NAME,
            null,
            "${SharedSettingTableConstants.COLUMN_KEY} = ?",
            arrayOf(selection),
            null,
            null,
            null
        )?.apply {
            // Lets this cursor observe the notifyChange calls that writes make on the same URI.
            setNotificationUri(context.contentResolver, uri)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return when (uriMatcher.match(uri)) {
            SETTINGS_TABLE -> insertSetting(uri, values)
            else -> throw IllegalStateException("$UNKNOWN_URI_TEXT$uri")
        }
    }

    private fun insertSetting(uri: Uri, values: ContentValues?): Uri? {
        // CONFLICT_REPLACE overwrites the row when the key already exists. A failed insert returns
        // -1, which takeIf turns into null: no notification, null result.
        val result = openHelper?.writableDatabase?.insertWithOnConflict(
            SharedSettingTableConstants.TABLE_NAME,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )?.takeIf { id -> id > 0 }

        return result?.let { id ->
            context?.contentResolver?.notifyChange(uri, null)
            // For row id 5 this yields the table URI ending in /5.
            ContentUris.withAppendedId(uri, id) // Returns item uri with its id
        }
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return when (uriMatcher.match(uri)) {
            SETTINGS_TABLE -> updateSetting(uri, values, selection, selectionArgs)
            else -> throw IllegalStateException("$UNKNOWN_URI_TEXT$uri")
        }
    }

    private fun updateSetting(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val result = openHelper?.writableDatabase?.update(
            SharedSettingTableConstants.TABLE_NAME,
            values,
            selection,
            selectionArgs
        )?.takeIf { rowsUpdated -> rowsUpdated > 0 }

        // Zero rows changed gives 0 and skips notification.
        return result?.also { context?.contentResolver?.notifyChange(uri, null) } ?: 0
    }

    // Returns number of deleted rows
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return when (uriMatcher.match(uri)) {
            SETTINGS_TABLE -> deleteSetting(uri, selection, selectionArgs)
            else -> throw IllegalStateException("$UNKNOWN_URI_TEXT$uri")
        }
    }

    private fun deleteSetting(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val result = openHelper?.writableDatabase?.delete(
            SharedSettingTableConstants.TABLE_NAME,
            selection,
            selectionArgs
        )?.takeIf { deletedRows -> selection == null || deletedRows > 0 }

        return result?.also { context?.contentResolver?.notifyChange(uri, null) } ?: 0
    }

    companion object {
        private const val SETTINGS_TABLE = 1
        private const val UNKNOWN_URI_TEXT = "Unknown URI: "
    }
}
