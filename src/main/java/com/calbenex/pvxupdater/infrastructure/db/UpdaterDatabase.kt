/*
 * Holds one process-wide Room database over the settings and error-log tables. createDatabase must
 * run before updaterDatabase is read, and later createDatabase calls keep the first instance.
 */
package com.calbenex.pvxupdater.infrastructure.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.calbenex.pvxupdater.infrastructure.db.entities.ErrorLogEntity
import com.calbenex.pvxupdater.infrastructure.db.entities.SettingsEntity

@Database(
    entities = [SettingsEntity::class, ErrorLogEntity::class],
    version = 1
)
abstract class UpdaterDatabase : RoomDatabase() {

    abstract fun appDao(): AppDao

    companion object {
        private const val DB_NAME = "UpdaterDatabase.db"
        private lateinit var database: UpdaterDatabase

        fun createDatabase(context: Context) {
            if (!this::database.isInitialized) {
                // Built from the application context, so the database never holds on to the
                // activity or service whose context was passed in.
                database = Room.databaseBuilder(
                    context.applicationContext,
                    UpdaterDatabase::class.java, DB_NAME
                )
                    .build()
            }
        }

        val updaterDatabase: UpdaterDatabase
            get() {
                // Reading before createDatabase throws here instead of failing on an uninitialised
                // lateinit.
                if (!this::database.isInitialized)
                    throw RuntimeException("Database is not created")
                return database
            }
    }
}
