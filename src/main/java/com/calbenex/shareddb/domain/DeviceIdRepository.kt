package com.calbenex.shareddb.domain

interface DeviceIdRepository {

    /**
     * Generates device id
     */
    fun generateDeviceId(): String

    /**
     * A special constant id for when running in debug mode.
     */
    fun getDebugDeviceId(): String

    /**
     * @return device id for the signature
     */
    fun getDeviceIdHolder(): DeviceIdHolder

    /**
     * With one argument, the shared id takes the signature id.
     */
    fun setDeviceId(signatureDeviceId: String, sharedDeviceId: String = signatureDeviceId)

    fun clearDeviceId()

    fun hasOtherSignatures(): Boolean
}
