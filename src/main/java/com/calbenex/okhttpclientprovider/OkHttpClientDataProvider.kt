/*
 * Supplies the debug flag, optional event logger and extra interceptors used to build the client.
 */
package com.calbenex.okhttpclientprovider

import okhttp3.Interceptor

interface OkHttpClientDataProvider {
    val isDebug: Boolean
    val eventLogger: OkHttpClientEventLogger?
    val customInterceptors: List<Interceptor>
}
