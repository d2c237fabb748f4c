/*
 * Wires the updater's object graph for Koin, which resolves each definition only when it is first
 * requested, so the declaration order below does not matter. Most components are singletons
 * sharing one DeviceManager and one UpdaterRepository, and these feed MobileWebService,
 * DownloadAppUseCase and MainPresenter. The HTTP stack is built from factories, so each lookup
 * makes a new OkHttpClientProvider over a new data provider and event logger, and the logger
 * receives the shared UpdaterRepository.
 */
package com.calbenex.pvxupdater.di

import android.content.Context
import com.calbenex.okhttpclientprovider.OkHttpClientDataProvider
import com.calbenex.okhttpclientprovider.OkHttpClientEventLogger
import com.calbenex.okhttpclientprovider.OkHttpClientProvider
import com.calbenex.pvxupdater.domain.DeviceManager
import com.calbenex.pvxupdater.domain.repository.StringRepository
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository
import com.calbenex.pvxupdater.domain.usecase.DownloadAppUseCase
import com.calbenex.pvxupdater.domain.validators.ApkValidator
import com.calbenex.pvxupdater.domain.validators.ClientValidator
import com.calbenex.pvxupdater.domain.validators.CompositeDiagnosticInfoValidator
import com.calbenex.pvxupdater.domain.validators.DiagnosticInfoValidator
import com.calbenex.pvxupdater.infrastructure.AppDataProviderImpl
import com.calbenex.pvxupdater.infrastructure.DeviceManagerImpl
import com.calbenex.pvxupdater.infrastructure.StringRepositoryImpl
import com.calbenex.pvxupdater.infrastructure.db.UpdaterRepositoryImpl
import com.calbenex.pvxupdater.infrastructure.utils.AppInstaller
import com.calbenex.pvxupdater.infrastructure.webservice.MobileWebService
import com.calbenex.pvxupdater.infrastructure.webservice.OkHttpClientDataProviderImpl
import com.calbenex.pvxupdater.infrastructure.webservice.OkHttpClientEventLoggerImpl
import com.calbenex.pvxupdater.presentation.MainPresenter
import com.calbenex.shareddb.AppDataProvider
import com.calbenex.shareddb.SharedDataProviderImpl
import com.calbenex.okhttpclientprovider.OkHttpClientProviderImpl
import org.koin.dsl.module

val koinModule = module {
    single<AppInstaller> { AppInstaller() }
    single<DeviceManager> {
        // AppDataProvider is a factory, so the direct argument and the one wrapped by
        // SharedDataProviderImpl are two separate instances.
        DeviceManagerImpl(
            appDataProvider = get<AppDataProvider>(),
            appInstaller = get<AppInstaller>(),
            sharedDataProvider = SharedDataProviderImpl(get<AppDataProvider>())
        )
    }
    // Context is not declared in this module; it must be registered on the Koin container before
    // this is resolved, or the lookup fails.
    single<StringRepository> { StringRepositoryImpl(get<Context>()) }
    single<UpdaterRepository> { UpdaterRepositoryImpl(get<DeviceManager>()) }
    // Both validators are combined into one DiagnosticInfoValidator, and ApkValidator reuses the
    // singleton DeviceManager.
    single<DiagnosticInfoValidator> {
        CompositeDiagnosticInfoValidator(
            ClientValidator(),
            ApkValidator(get<DeviceManager>())
        )
    }
    // As a singleton, the service keeps the one OkHttpClientProvider it got when first created,
    // even though that provider is declared as a factory.
    single<MobileWebService> {
        MobileWebService(
            get<UpdaterRepository>(),
            get<DeviceManager>(),
            get<OkHttpClientProvider>()
        )
    }
    single<DownloadAppUseCase> {
        DownloadAppUseCase(
            get<MobileWebService>(),
            get<UpdaterRepository>(),
            get<DeviceManager>(),
            get<DiagnosticInfoValidator>()
        )
    }
    single<MainPresenter> {
        MainPresenter(
            get<UpdaterRepository>(),
            get<DeviceManager>(),
            get<DownloadAppUseCase>(),
            get<StringRepository>()
        )
    }
    factory<AppDataProvider> { AppDataProviderImpl() }
    // Each get builds a fresh chain in which the provider, data provider and event logger are new
    // and only UpdaterRepository is shared.
    factory<OkHttpClientProvider> {
        OkHttpClientProviderImpl(get<OkHttpClientDataProvider>())
    }
    factory<OkHttpClientDataProvider> {
        OkHttpClientDataProviderImpl(get<OkHttpClientEventLogger>())
    }
    factory<OkHttpClientEventLogger> {
        OkHttpClientEventLoggerImpl(get<UpdaterRepository>())
    }
}
