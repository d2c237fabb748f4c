/*
 * Schedules the periodic update check once this worker runs. It builds a request that repeats
 * every 15 minutes and needs a connected network. The request is enqueued as unique work under
 * CheckUpdatesWorker's tag.
 */
package com.calbenex.pvxupdater.infrastructure.workers

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class StartUpdatesWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val checkForUpdatesWorker = PeriodicWorkRequest.Builder(
            CheckUpdatesWorker::class.java, 15,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()
        // REPLACE cancels any periodic check already queued under this name and starts the new
        // one, so running this worker again restarts the schedule.
        WorkManager.getInstance().enqueueUniquePeriodicWork(
            CheckUpdatesWorker.CHECK_UPDATES_WORKER_TAG,
            ExistingPeriodicWorkPolicy.REPLACE,
            checkForUpdatesWorker
        )

        return Result.success()
    }
}
