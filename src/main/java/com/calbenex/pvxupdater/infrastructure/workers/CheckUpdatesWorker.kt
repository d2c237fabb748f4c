/*
 * Runs a background check for a newer PVX app and posts a high-priority notification when the
 * check reports success. WorkManager calls doWork, which bails out early when the device is
 * offline or has no id. The check runs on an Rx io thread; success leads to prepareNotification,
 * and errors are logged through the updater repository. prepareNotification registers the channel
 * before it posts, so the channel exists on Android 8 and later.
 */
package com.calbenex.pvxupdater.infrastructure.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.calbenex.pvxupdater.MainActivity
import com.calbenex.pvxupdater.R
import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.domain.repository.StringRepository
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.domain.usecase.DownloadAppUseCase
import com.calbenex.pvxupdater.domain.utils.StringKey

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject

class CheckUpdatesWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {

    /**
     * get() resolves these two from Koin while the worker is being built, whereas the updater
     * repository is resolved lazily only when the error callback first touches it.
     */
    private val stringRepository: StringRepository = get()
    private val deviceManager: DeviceManager = get()
    private val updaterRepository: UpdaterRepository by inject()

    override fun doWork(): Result {
        // Both a network connection and a known device id are preconditions; if either is missing,
        // the run is reported as failed and no check starts.
        if (!deviceManager.isOnline() || deviceManager.getDeviceId() == null) return Result.failure()

        // The check runs asynchronously; the worker reports success right away
        get<DownloadAppUseCase>().isNewPvxAvailable(AppToUpdate.PVX)
            .subscribeOn(Schedulers.io())
            .subscribe(
                Consumer {
                    // Called from the success callback on the io thread, and this callback runs
                    // for every value the check emits.
                    prepareNotification()
                },
                Consumer { ex ->
                    updaterRepository.insertNewError(
                        this.javaClass.name,
                        ex
                    )
                }
            )

        return Result.success()
    }

    private fun prepareNotification() {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The extra on the intent and this request code identify the PendingIntent, so tapping the
        // notification opens MainActivity with the auto-start flag set.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            NOTIFICATION_UPDATE_REQUEST_CODE,
            getActivityIntent(),
            0
        )

        // Creating a channel whose id already exists does not add a second channel, so calling
        // this on every run is harmless.
        createNotificationChannel(notificationManager)

        // The fixed NOTIFICATION_ID means a later positive check replaces the notification already
        // shown instead of stacking a new one.
        notificationManager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(applicationContext, TRANSACTION_CHANNEL_ID)
                .setContentTitle(stringRepository.getStringByKey(StringKey.NOTIFICATION_TITLE))
                .setContentText(stringRepository.getStringByKey(StringKey.NOTIFICATION_MESSAGE))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setVibrate(NOTIFICATION_VIBRATION_PATTERN)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
        )
    }

    private fun getActivityIntent() =
        Intent(applicationContext, MainActivity::class.java).apply {
            putExtra(MainActivity.AUTO_START_UPDATE_TAG, true)
        }

    private fun createNotificationChannel(notificationManager: NotificationManager) {
        // NotificationChannel only exists from API 26; on older versions the builder's vibrate and
        // priority settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationChannel = NotificationChannel(
            TRANSACTION_CHANNEL_ID,
            stringRepository.getStringByKey(StringKey.NOTIFICATION_CHANNEL_NAME),
            NotificationManager.IMPORTANCE_HIGH
        )

        notificationChannel.description =
            stringRepository.getStringByKey(StringKey.NOTIFICATION_CHANNEL_DESCRIPTION)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = NOTIFICATION_VIBRATION_PATTERN

        notificationManager.createNotificationChannel(notificationChannel)
    }

    companion object {
        const val CHECK_UPDATES_WORKER_TAG = "CHECK_UPDATES_WORKER_TAG"

        private const val TRANSACTION_CHANNEL_ID = "TRANSACTION_CHANNEL_ID"
        private const val NOTIFICATION_ID = 58122
        private const val NOTIFICATION_UPDATE_REQUEST_CODE = 123
        /**
         * Read as off/on pairs in milliseconds: wait 100, vibrate 500, wait 100, vibrate 500.
         */
        private val NOTIFICATION_VIBRATION_PATTERN = longArrayOf(100, 500, 100, 500)
    }
}
