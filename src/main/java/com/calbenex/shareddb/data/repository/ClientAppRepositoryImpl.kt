/*
 * Exposes the app's debug flag and device-data permission check as a ClientAppRepository by
 * forwarding both calls to AppDataProvider.
 */
package com.calbenex.shareddb.data.repository

import com.calbenex.shareddb.AppDataProvider
import com.calbenex.shareddb.domain.ClientAppRepository

class ClientAppRepositoryImpl(
    private val appDataProvider: AppDataProvider
) : ClientAppRepository {

    override fun isDebug() = appDataProvider.isDebug

    override fun hasPermissionToReadDeviceData() =
        appDataProvider.hasPermissionToReadDeviceData()
}
