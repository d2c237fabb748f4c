/*
 * Contract the host app supplies: context, debug flag, device-data permission check.
 */
package com.calbenex.shareddb

import android.content.Context

interface AppDataProvider {
    fun hasPermissionToReadDeviceData(): Boolean
    val context: Context
    val isDebug: Boolean
}
