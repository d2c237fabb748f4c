/*
 * Bootstraps the process: on creation it starts Koin with the application context and koinModule,
 * creates the database, then assigns a fresh random correlation id.
 */
package com.calbenex.pvxupdater

import android.app.Application
import com.calbenex.pvxupdater.di.koinModule
import com.calbenex.pvxupdater.infrastructure.db.UpdaterDatabase
import java.util.UUID
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class UpdaterApplication: Application() {

    companion object {
        /**
         * Assigned only in onCreate, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var correlationId: String
    }

    override fun onCreate() {
        super.onCreate()

        //initialize Koin
        startKoin {
            androidContext(this@UpdaterApplication)
            modules(koinModule)
        }

        //initialize database
        UpdaterDatabase.createDatabase(applicationContext)

        correlationId = UUID.randomUUID().toString()
    }
}
