/*
 * Receives diagnostic messages, with an optional cause, reported while configuring the client.
 */
package com.calbenex.okhttpclientprovider

interface OkHttpClientEventLogger {
    fun log(message: String, exception: Throwable? = null)
}
