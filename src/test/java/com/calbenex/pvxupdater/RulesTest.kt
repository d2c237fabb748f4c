/*
 * Checks repository and device-manager rules directly on the objects from Koin, without going
 * through the screen.
 */
package com.calbenex.pvxupdater

import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.DownloadResult
import com.calbenex.pvxupdater.domain.model.AppToUpdate
import com.calbenex.pvxupdater.infrastructure.db.UpdaterDatabase
import com.calbenex.pvxupdater.infrastructure.db.entities.ErrorLogEntity
import java.io.File
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.java.KoinJavaComponent

class RulesTest : HostSetup() {

    @Test
    fun repositoryReadsSavedSettingsAtOnceClientIdAfterTheLastDotAndUnsavedVersionsAsZero() {
        // The repository is backed by Room, so its reads and writes run off the main thread.
        background {
            assertEquals(0, repository.getAvailableVersion(AppToUpdate.PVX_PLUS))
            // The server is stopped at once because only its diagnostic data is needed. The
            // diagnostic carries pvxVersion for both apps, so 7 is read back for PVX_PLUS.
            repository.saveAvailableVersions(TestServer(pvxVersion = 7).apply { stop() }.diagnostic())
            assertEquals(7, repository.getAvailableVersion(AppToUpdate.PVX_PLUS))

            repository.saveLastInput("site.abc ")
            // The input comes back upper-cased with its trailing space kept. The client id is what
            // follows the last dot, trimmed, so "SITE.ABC " gives "ABC".
            assertEquals("SITE.ABC ", repository.getLastInput())
            assertEquals("ABC", repository.getClientId())
        }
    }

    @Test
    fun repositoryDeletesLogsInChunksOfSqliteLimit() {
        val dao = UpdaterDatabase.updaterDatabase.appDao()
        val ids = background {
            // 2500 ids is more than SQLite's default limit of 999 bound parameters, so one IN list
            // could not hold them all.
            repeat(2500) { dao.insertNewError(ErrorLogEntity()) }
            dao.getAllErrorLogs().blockingGet().map { it.id!! }
        }
        repository.deleteLogs(ids)
        await { background { dao.getAllErrorLogs().blockingGet() }.isEmpty() }
    }

    @Test
    fun savedApkIsCheckedAgainstItsMd5() {
        val deviceManager = KoinJavaComponent.get(DeviceManager::class.java)
        val apk = "apk".toByteArray()
        // TestServer.md5 gives lower-case hex while saveFile compares against upper-case, hence
        // uppercase().
        assertEquals(DownloadResult.SUCCESS, deviceManager.saveFile(apk.toResponseBody(), TestServer.md5(apk).uppercase()))
        assertArrayEquals(apk, File(app.cacheDir, "app.apk").readBytes())
        assertEquals(DownloadResult.MALFORMED_FILE, deviceManager.saveFile(apk.toResponseBody(), "0".repeat(32)))
    }
}
