/*
 * Declares a read-only pair of non-null strings, a key and its value.
 */
package com.calbenex.pvxupdater.domain.repository

interface Setting {
    val key: String
    val value: String
}
