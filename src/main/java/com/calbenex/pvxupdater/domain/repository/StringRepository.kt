/*
 * Looks up a text by a StringKey; the result may be null when nothing is found.
 */
package com.calbenex.pvxupdater.domain.repository

import com.calbenex.pvxupdater.domain.utils.StringKey

interface StringRepository {
    fun getStringByKey(key: StringKey): String?
}
