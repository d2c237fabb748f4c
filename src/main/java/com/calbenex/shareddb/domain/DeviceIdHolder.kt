/*
 * Holds the signature-bound device id and the shared one; either may be null when unset.
 */
package com.calbenex.shareddb.domain

data class DeviceIdHolder(
    val signatureDeviceId: String?,
    val sharedDeviceId: String?,
)
