/*
 * Checks that OkHttpClientProvider hands out one shared client built from the
 * OkHttpClientDataProvider in Koin. It also checks that cancelAllRequests ends a call still
 * waiting for its response.
 */
package com.calbenex.okhttpclientprovider

import com.calbenex.pvxupdater.HostSetup
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent

class OkHttpClientProviderTest : HostSetup() {

    @Test
    fun providersShareOneConfiguredClientThatCancelsAllRequests() {
        // The client is kept in a static field on OkHttpClientProviderImpl. Nulling that field
        // forces a fresh build from this test's data provider instead of reusing one made by an
        // earlier test.
        OkHttpClientProviderImpl::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }.set(null, null)
        val custom = Interceptor { it.proceed(it.request()) }
        stopKoin()
        // Koin is restarted so that the provider gets the data provider with the custom
        // interceptor and isDebug false.
        startKoin {
            modules(getOkHttpClientProviderKoinModules() + module {
                factory<OkHttpClientDataProvider> {
                    object : OkHttpClientDataProvider {
                        override val isDebug = false
                        override val eventLogger: OkHttpClientEventLogger? = null
                        override val customInterceptors = listOf(custom)
                    }
                }
            })
        }
        val client = KoinJavaComponent.get(OkHttpClientProvider::class.java).okHttpClient
        assertSame(client, KoinJavaComponent.get(OkHttpClientProvider::class.java).okHttpClient)
        // Three minutes is 180000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(3), client.readTimeoutMillis.toLong())
        assertSame(custom, client.interceptors[0])
        assertEquals(HttpLoggingInterceptor.Level.NONE, (client.interceptors[1] as HttpLoggingInterceptor).level)
        assertEquals(listOf(TlsVersion.TLS_1_2), client.connectionSpecs[0].tlsVersions)

        // NO_RESPONSE keeps the request open without ever answering, so the call can only end by
        // failing.
        val server = MockWebServer().apply { enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)); start() }
        val failed = CountDownLatch(1)
        client.newCall(Request.Builder().url(server.url("/")).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = failed.countDown()
            override fun onResponse(call: Call, response: Response) {}
        })
        // Blocks until the request has reached the server, so the cancel below hits a call that is
        // already in flight.
        server.takeRequest()
        KoinJavaComponent.get(OkHttpClientProvider::class.java).cancelAllRequests()
        assertTrue(failed.await(5, TimeUnit.SECONDS))
        server.shutdown()
    }
}
