package com.calbenex.shareddb

import com.calbenex.shareddb.data.repository.BaseRepository
import com.calbenex.shareddb.data.repository.BaseRepositoryImpl
import com.calbenex.shareddb.data.repository.ClientAppRepositoryImpl
import com.calbenex.shareddb.data.repository.DeviceIdRepositoryImpl
import com.calbenex.shareddb.domain.ClientAppRepository
import com.calbenex.shareddb.domain.DeviceIdRepository
import com.calbenex.shareddb.domain.GetDeviceIdUseCase

/**
 * Wires repositories by hand. The casts fix each one to the interface the use case expects.
 */
internal class SharedDataProviderImpl(appDataProvider: AppDataProvider) : SharedDataProvider {
    private val baseRepository = BaseRepositoryImpl(appDataProvider)
    private val deviceIdRepository = DeviceIdRepositoryImpl(baseRepository as BaseRepository, appDataProvider)
    private val clientAppRepository = ClientAppRepositoryImpl(appDataProvider)
    private val getDeviceIdUseCase = GetDeviceIdUseCase(
        deviceIdRepository as DeviceIdRepository,
        clientAppRepository as ClientAppRepository
    )

    /**
     * Recomputed by the use case on every read; nothing is cached here.
     */
    override val deviceId: String
        get() = getDeviceIdUseCase.getDeviceId()
}
