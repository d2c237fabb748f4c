/*
 * Runs the background update check end to end. PVX 3 is installed, the server offers 4, and a
 * notification with no title is posted before MainActivity starts.
 */
package com.calbenex.pvxupdater

import android.app.NotificationManager
import androidx.work.WorkManager
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.infrastructure.workers.CheckUpdatesWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundCheckTest : HostSetup() {

    @Test
    fun presenterSchedulesTheCheckThatPostsANewerVersionNotification() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        installPvx(AppToUpdate.PVX, 3)
        val server = TestServer(pvxVersion = 4)
        connect(server)
        app.getSystemService(NotificationManager::class.java).notify(1, android.app.Notification())

        startMain()
        // The untitled notification has no "Update" title, so this passes only if it is gone once
        // MainActivity has started.
        assertTrue(notifications.allNotifications.none { it.extras.getString("android.title") != "Update" })
        await { notifications.allNotifications.isNotEmpty() }

        val notification = notifications.allNotifications.single()
        assertEquals("A new PVX version is available.", notification.extras.getString("android.text"))
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra(MainActivity.AUTO_START_UPDATE_TAG, false))
        // Exactly one entry under the unique name shows the check was not enqueued twice.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(CheckUpdatesWorker.CHECK_UPDATES_WORKER_TAG).get().size)
        server.stop()
    }
}
