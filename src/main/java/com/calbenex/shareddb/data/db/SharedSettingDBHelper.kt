/*
 * Opens SharedSetting.db at version 1 and creates the settings table on first open. Key is a text
 * primary key and value is non-null text. onUpgrade does nothing, so raising the version leaves
 * the schema as it is.
 */
package com.calbenex.shareddb.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

private const val DATABASE_VERSION = 1
private const val DATABASE_NAME = "SharedSetting.db"

internal class SharedSettingDBHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        addSettingTable(db)
    }

    private fun addSettingTable(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS ${SharedSettingTableConstants.TABLE_NAME} (
                `key` TEXT NOT NULL PRIMARY KEY, 
                `value` TEXT NOT NULL);"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        //NOOP
    }
}
