/*
 * Declares reads, writes and deletes of string settings by key in two scopes, private and shared,
 * with nullable reads.
 */
package com.calbenex.shareddb.data.repository

interface BaseRepository {

    fun getPrivateSetting(key: String): String?

    fun setPrivateSetting(key: String, value: String)

    fun deletePrivateSetting(key: String)

    fun getSharedSetting(key: String): String?

    fun setSharedSetting(key: String, value: String)

    fun deleteSharedSetting(key: String)
}
