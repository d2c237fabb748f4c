/*
 * Registers a Koin factory that builds a new OkHttpClientProviderImpl from an injected data
 * provider on each request, and exposes it as a module list.
 */
package com.calbenex.okhttpclientprovider

import org.koin.core.module.Module
import org.koin.dsl.module

private val okHttpClientProviderKoinModule = module {
    factory<OkHttpClientProvider> { OkHttpClientProviderImpl(get()) }
}

private val okHttpClientProviderKoinModules: List<Module> = listOf(okHttpClientProviderKoinModule)

fun getOkHttpClientProviderKoinModules() = okHttpClientProviderKoinModules
