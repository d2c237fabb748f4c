/*
 * Two yes/no checks about the client app: permission to read device data, and debug mode.
 */
package com.calbenex.shareddb.domain

interface ClientAppRepository {

    fun hasPermissionToReadDeviceData(): Boolean

    fun isDebug(): Boolean

}
