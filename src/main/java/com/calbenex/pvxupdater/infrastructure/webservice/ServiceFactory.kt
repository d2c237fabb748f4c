/*
 * Builds the Retrofit implementation of RestService for a base URL on the provider's OkHttpClient,
 * with RxJava 2 call adapters and Gson conversion of bodies. Each call builds a new Retrofit
 * instance. Retrofit rejects a base URL whose path does not end in "/".
 */
package com.calbenex.pvxupdater.infrastructure.webservice

import com.calbenex.okhttpclientprovider.OkHttpClientProvider

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceFactory {

    /**
     * A RestService for the given base URL on the provider's shared OkHttpClient.
     */
    fun createRetrofitService(url: String, okHttpClientProvider: OkHttpClientProvider): RestService =
        Retrofit.Builder()
            .baseUrl(url)
            .client(okHttpClientProvider.okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RestService::class.java)
}
