/*
 * Read-only access to a device id that may be null.
 */
package com.calbenex.shareddb

interface SharedDataProvider {
    val deviceId: String?
}
