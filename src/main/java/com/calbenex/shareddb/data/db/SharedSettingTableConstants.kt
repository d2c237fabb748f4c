/*
 * Settings table names; the helper's CREATE statement repeats column names literally.
 */
package com.calbenex.shareddb.data.db

internal object SharedSettingTableConstants {
    const val TABLE_NAME = "SharedSetting"
    const val COLUMN_KEY = "key"
    const val COLUMN_VALUE = "value"
}
