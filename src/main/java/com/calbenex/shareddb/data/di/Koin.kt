/*
 * Registers a Koin factory that builds a new SharedDataProviderImpl for each request, using the
 * AppDataProvider resolved from the container.
 */
package com.calbenex.shareddb.data.di

import com.calbenex.shareddb.AppDataProvider
import com.calbenex.shareddb.SharedDataProvider
import com.calbenex.shareddb.SharedDataProviderImpl
import org.koin.dsl.module

private val sharedDbKoinModule = module {
    factory<SharedDataProvider> { SharedDataProviderImpl(get<AppDataProvider>()) }
}

val sharedDbKoinModules = listOf(sharedDbKoinModule)
