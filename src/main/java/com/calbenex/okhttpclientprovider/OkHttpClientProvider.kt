/*
 * Hands out an OkHttp client and a way to cancel its queued and running calls.
 */
package com.calbenex.okhttpclientprovider

import okhttp3.OkHttpClient

interface OkHttpClientProvider {
    val okHttpClient: OkHttpClient
    fun cancelAllRequests()
}
