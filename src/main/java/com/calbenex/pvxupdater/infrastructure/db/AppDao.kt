/*
 * Declares the Room queries for the two tables: error rows are inserted, read all at once and
 * deleted by id, while settings are read and upserted by key.
 */
package com.calbenex.pvxupdater.infrastructure.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.calbenex.pvxupdater.infrastructure.db.entities.ErrorLogEntity
import com.calbenex.pvxupdater.infrastructure.db.entities.SettingsEntity

import io.reactivex.Single

@Dao
interface AppDao {
    @Insert
    fun insertNewError(entity: ErrorLogEntity)

    @Query("SELECT * FROM SettingsEntity where `key`=:key")
    fun getSetting(key: String): SettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveSettings(entity: SettingsEntity)

    @Query("SELECT * FROM ErrorLogEntity")
    fun getAllErrorLogs(): Single<List<ErrorLogEntity>>

    @Query("DELETE FROM ErrorLogEntity where id IN(:ids)")
    fun deleteLogs(ids: List<Long>)
}
