/*
 * Supplies the shared database module with the app's Context, debug flag and phone-state
 * permission status, resolving the Context from Koin.
 */
package com.calbenex.pvxupdater.infrastructure

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat

import com.calbenex.shareddb.AppDataProvider

import org.koin.core.KoinComponent
import org.koin.core.get

class AppDataProviderImpl : AppDataProvider, KoinComponent {
    /**
     * Fixed at false for this app, whatever the build type.
     */
    override val isDebug: Boolean
        get() = false

    /**
     * Resolved from Koin on every access, so Koin must be started before this is read.
     */
    override val context: Context
        get() = get()

    /**
     * Checked on every call, so a permission granted or revoked at runtime is picked up.
     */
    override fun hasPermissionToReadDeviceData() =
        ActivityCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
}
