/*
 * Supplies the OkHttp client provider with the given event logger, no extra interceptors, and
 * debug mode switched off.
 */
package com.calbenex.pvxupdater.infrastructure.webservice

import com.calbenex.okhttpclientprovider.OkHttpClientDataProvider
import com.calbenex.okhttpclientprovider.OkHttpClientEventLogger
import okhttp3.Interceptor

class OkHttpClientDataProviderImpl(override val eventLogger: OkHttpClientEventLogger): OkHttpClientDataProvider {
    override val customInterceptors: List<Interceptor> = listOf()

    override val isDebug: Boolean = false
}
