/*
 * Routes OkHttp client events into the repository's error log under a fixed tag. When no exception
 * is given, the message is wrapped in a new Throwable.
 */
package com.calbenex.pvxupdater.infrastructure.webservice

import com.calbenex.okhttpclientprovider.OkHttpClientEventLogger
import com.calbenex.pvxupdater.domain.repository.UpdaterRepository

class OkHttpClientEventLoggerImpl(private val repository: UpdaterRepository): OkHttpClientEventLogger {
    override fun log(message: String, exception: Throwable?) {
        repository.insertNewError("OkHttpClientEventLogger", exception ?: Throwable(message))
    }
}
