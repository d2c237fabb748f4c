/*
 * Tests the shared-settings content provider and the device id chosen by SharedDataProvider. put
 * and get go through the content resolver to key/value rows at a provider authority; a second
 * provider, as the PVX app would have it, can be registered with its own database file. The id
 * tests expect the Android id at first, then a shared deviceId once stored, a new id recorded as
 * signatureDeviceId once the Android id changes, another PVX app's id copied into this app's
 * settings, and a fixed id for a debug app.
 */
package com.calbenex.shareddb

import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.Settings
import com.calbenex.pvxupdater.HostSetup
import com.calbenex.shareddb.data.db.PvxContentProvider
import com.calbenex.shareddb.data.di.sharedDbKoinModules
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.java.KoinJavaComponent
import org.robolectric.shadows.ShadowContentResolver

class SharedDbTest : HostSetup() {
    /**
     * Updater's own authority; the PVX authority below resolves only after installPvxProvider
     * registers a provider for it.
     */
    private val updaterSettings = Uri.parse("content://com.calbenex.pvxupdater.shareddb.provider/SharedSetting")
    private val pvxSettings = Uri.parse("content://com.calbenex.pvx.shareddb.provider/SharedSetting")

    private fun put(uri: Uri, key: String, value: String) =
        app.contentResolver.insert(uri, ContentValues().apply { put("key", key); put("value", value) })

    /**
     * The selection string carries the bare key, not an SQL clause. The result is the value column
     * of the first row, or null when no row matches.
     */
    private fun get(uri: Uri, key: String) = app.contentResolver.query(uri, null, key, null, null)!!.use {
        if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow("value")) else null
    }

    /**
     * The shared-db Koin modules load on first use, so tests that never touch provider never load
     * them.
     */
    private val provider by lazy {
        loadKoinModules(sharedDbKoinModules)
        KoinJavaComponent.get(SharedDataProvider::class.java)
    }

    /** The PVX app's own provider, with its own database. */
    private fun installPvxProvider() {
        get(updaterSettings, "touch")
        val pvxContext = object : ContextWrapper(app) {
            // The database file name gets a "pvx-" prefix, e.g. "x.db" becomes "pvx-x.db", so this
            // provider's rows are kept apart from the updater's.
            override fun getDatabasePath(name: String): File = super.getDatabasePath("pvx-$name")
        }
        val info = ProviderInfo().apply { authority = "com.calbenex.pvx.shareddb.provider" }
        // attachInfo hands the provider its context and authority and runs its onCreate before the
        // resolver can route pvxSettings to it.
        ShadowContentResolver.registerProviderInternal(info.authority, PvxContentProvider().apply { attachInfo(pvxContext, info) })
    }

    @Test
    fun providerQueriesByKeyInsertsOrReplacesUpdatesAndDeletes() {
        put(updaterSettings, "k", "1")
        // A second insert with the same key replaces the row, so the value read back is "2", not
        // "1".
        put(updaterSettings, "k", "2")
        assertEquals("2", get(updaterSettings, "k"))

        val three = ContentValues().apply { put("value", "3") }
        // update returns the number of changed rows: 1 for the existing key, 0 for a key with no
        // row.
        assertEquals(1, app.contentResolver.update(updaterSettings, three, "key = ?", arrayOf("k")))
        assertEquals(0, app.contentResolver.update(updaterSettings, three, "key = ?", arrayOf("none")))
        assertEquals("3", get(updaterSettings, "k"))

        assertEquals(1, app.contentResolver.delete(updaterSettings, "key = ?", arrayOf("k")))
        assertNull(get(updaterSettings, "k"))
        // A path other than SharedSetting is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            app.contentResolver.query(Uri.parse("content://com.calbenex.pvxupdater.shareddb.provider/Other"), null, "k", null, null)
        }
    }

    @Test
    fun firstIdIsTheDevicesAndStaysWithTheSignatureUntilItChanges() {
        assertEquals(ANDROID_ID, provider.deviceId)
        put(updaterSettings, "deviceId", "SHARED")
        assertEquals("SHARED", provider.deviceId)

        // Once the Android id changes, the stored "SHARED" id is dropped in favour of the new one,
        // which is also kept as signatureDeviceId.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "changed")
        assertEquals("changed", provider.deviceId)
        assertEquals("changed", get(updaterSettings, "signatureDeviceId"))
    }

    @Test
    fun idOfAnotherPvxAppIsSharedToThisOne() {
        installPvxProvider()
        put(pvxSettings, "signatureDeviceId", "pvx-signature")
        put(pvxSettings, "deviceId", "pvx-id")

        // With only the PVX app's provider holding values, its deviceId is taken and copied here,
        // but the signature stored here is this device's Android id, not "pvx-signature".
        assertEquals("pvx-id", provider.deviceId)
        assertEquals("pvx-id", get(updaterSettings, "deviceId"))
        assertEquals(ANDROID_ID, get(updaterSettings, "signatureDeviceId"))
    }

    @Test
    fun debugAppGetsTheDebugId() {
        // A debug app without permission to read device data must get the fixed id below instead
        // of the Android id.
        val debug = object : AppDataProvider {
            override fun hasPermissionToReadDeviceData() = false
            override val context: Context get() = app
            override val isDebug = true
        }
        assertEquals("000000000000000", SharedDataProviderImpl(debug).deviceId)
    }
}
