/*
 * Small String and Throwable helpers for turning exceptions into text and encoding strings as
 * Base64.
 */
package com.calbenex.pvxupdater.domain.utils

import android.util.Base64

import java.io.PrintWriter
import java.io.StringWriter

const val EMPTY_STRING = ""

/**
 * Renders the full stack trace, including causes, as one string rather than printing it to the
 * console.
 */
fun Throwable.getExceptionStackTrace(): String {
    val sw = StringWriter()
    printStackTrace(PrintWriter(sw))
    return sw.toString()
}

fun String.toBase64(): String{
    return try {
        val data = this.toByteArray(charset("UTF-8"))
        // NO_WRAP keeps the output on one line with no inserted line breaks.
        Base64.encodeToString(data, Base64.NO_WRAP)
    }
    catch (e: Exception){
        // If encoding fails, the input is returned unchanged, so callers always get a string back.
        this
    }

}
