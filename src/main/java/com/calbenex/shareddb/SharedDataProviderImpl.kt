/*
 * Builds the device-id chain by hand. A base repository and a device-id repository share the
 * host's AppDataProvider, and a client-app repository also uses it. All three feed
 * GetDeviceIdUseCase. Nothing is cached here, so each deviceId read calls the use case again.
 */
package com.calbenex.shareddb

import com.calbenex.shareddb.data.repository.BaseRepositoryImpl
import com.calbenex.shareddb.data.repository.ClientAppRepositoryImpl
import com.calbenex.shareddb.data.repository.DeviceIdRepositoryImpl
import com.calbenex.shareddb.domain.GetDeviceIdUseCase

/**
 * Wires repositories by hand.
 */
internal class SharedDataProviderImpl(appDataProvider: AppDataProvider) : SharedDataProvider {
    private val baseRepository = BaseRepositoryImpl(appDataProvider)
    private val deviceIdRepository = DeviceIdRepositoryImpl(baseRepository, appDataProvider)
    private val clientAppRepository = ClientAppRepositoryImpl(appDataProvider)
    private val getDeviceIdUseCase = GetDeviceIdUseCase(
        deviceIdRepository,
        clientAppRepository
    )

    /**
     * Narrows the interface's nullable String to non-null, so the use case must return a value.
     */
    override val deviceId: String
        get() = getDeviceIdUseCase.getDeviceId()
}
