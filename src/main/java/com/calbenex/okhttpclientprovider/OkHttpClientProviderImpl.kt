/*
 * Builds one OkHttpClient lazily and caches it in the companion object, so every provider instance
 * returns the same client. The data provider drives its settings: debug mode lengthens timeouts
 * and turns on body logging, custom interceptors run before the logging one, and the event logger
 * hears about TLS problems. The builder passes through timeouts, interceptors, connection specs
 * and, on API levels 16 to 20, a TLS 1.2 socket factory.
 */
package com.calbenex.okhttpclientprovider

import android.os.Build
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

class OkHttpClientProviderImpl(
    private val dataProvider: OkHttpClientDataProvider
) : OkHttpClientProvider {

    /**
     * Custom interceptors come first, so the logging interceptor added last sees requests after
     * they have changed them.
     */
    private val interceptors = mutableListOf<Interceptor>().apply {
        addAll(dataProvider.customInterceptors)
        add(getHttpLoggingInterceptor())
    }

    /**
     * Reads the shared client without taking the lock; if no client has been built yet, this does
     * nothing.
     */
    override fun cancelAllRequests() {
        Companion.okHttpClient?.dispatcher?.cancelAll()
    }

    // The client is cached in the companion and shared by all instances
    override val okHttpClient: OkHttpClient
        get() = synchronized(Companion) {
            // The null check runs under the lock, so concurrent first calls build only one client,
            // and the instance that builds it fixes the configuration for all others.
            Companion.okHttpClient ?: createOkHttpClient().also { client ->
                Companion.okHttpClient = client
            }
        }

    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .setupConnectionTimeouts()
            .addInterceptors(interceptors)
            .specifySocketConnection()
            .enableTls12OnPreLollipop()
            .build()
    }

    private fun OkHttpClient.Builder.setupConnectionTimeouts(): OkHttpClient.Builder {
        // All three timeouts share one value in minutes: 5 in debug, 3 otherwise.
        val timeout = if (dataProvider.isDebug) DEBUG_CONNECTION_TIMEOUT else CONNECTION_TIMEOUT
        return connectTimeout(timeout, TimeUnit.MINUTES)
            .readTimeout(timeout, TimeUnit.MINUTES)
            .writeTimeout(timeout, TimeUnit.MINUTES)
    }

    private fun OkHttpClient.Builder.addInterceptors(interceptors: List<Interceptor>) = apply {
        interceptors.forEach { addInterceptor(it) }
    }

    private fun getHttpLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            // NONE keeps the interceptor in the chain but logs nothing.
            level = if (dataProvider.isDebug) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
    }

    private fun OkHttpClient.Builder.specifySocketConnection(): OkHttpClient.Builder {
        // The modern spec is pinned to a single version: TLS 1.2 when the default SSL context
        // lists it, otherwise TLS 1.1.
        val tlsVersion = if (isTLS12Available()) {
            TlsVersion.TLS_1_2
        } else {
            TlsVersion.TLS_1_1
        }
        // COMPATIBLE_TLS and CLEARTEXT follow the pinned spec, so plain HTTP connections stay
        // allowed.
        return connectionSpecs(
            listOf(
                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(tlsVersion)
                    .build(),
                ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT
            )
        )
    }

    private fun isTLS12Available(): Boolean {
        // An exception while reading the default protocols is logged and counts as no TLS 1.2
        // support.
        return runCatching {
            SSLContext.getDefault().defaultSSLParameters.protocols.contains(TlsVersion.TLS_1_2.javaName)
                .also { result ->
                    if (!result) {
                        dataProvider.eventLogger?.log("Device does not support TLS 1.2")
                    }
                }
        }.getOrElse { error ->
            dataProvider.eventLogger?.log("Exception during checking TLS version", error)
            false
        }
    }

    private fun OkHttpClient.Builder.enableTls12OnPreLollipop(): OkHttpClient.Builder {
        // Only API levels 16 through 20 get the custom socket factory; all other levels return the
        // builder unchanged.
        return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.KITKAT_WATCH) {
            runCatching {
                val trustManager = getTrustManager()
                val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName).apply {
                    init(
                        null,
                        arrayOf<TrustManager>(trustManager),
                        null
                    )
                }
                val socketFactory = sslContext.socketFactory
                sslSocketFactory(
                    TLSSocketFactory(socketFactory),
                    trustManager
                )
            }.getOrElse { error ->
                dataProvider.eventLogger?.log("OkHttpTLSCompat error while setting TLS 1.2", error)
                // A failure here, including the check in getTrustManager, is logged and leaves the
                // builder without the custom factory.
                this
            }
        } else {
            this
        }
    }

    private fun getTrustManager(): X509TrustManager {
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
        val trustManagers = trustManagerFactory.trustManagers
        // Throws IllegalStateException unless exactly one X509 trust manager comes back, because
        // sslSocketFactory needs that single manager.
        check(trustManagers.size == 1 && trustManagers.first() is X509TrustManager) {
            "Unexpected default trust managers: ${trustManagers.joinToString()}"
        }
        return trustManagers.first() as X509TrustManager
    }

    companion object {
        /**
         * Volatile, so cancelAllRequests, which reads outside the lock, sees a client published by
         * another thread.
         */
        @Volatile
        private var okHttpClient: OkHttpClient? = null
        private const val CONNECTION_TIMEOUT = 3L
        private const val DEBUG_CONNECTION_TIMEOUT = 5L
    }
}
