package com.calbenex.shareddb.domain

/**
 * device id logic
 * if app signature changes -> device id changes
 */
class GetDeviceIdUseCase(
    private val deviceIdRepository: DeviceIdRepository,
    private val clientAppRepository: ClientAppRepository,
) {

    fun getDeviceId(): String {
        return if (clientAppRepository.isDebug()) {
            deviceIdRepository.getDebugDeviceId()
        } else {
            val (signatureDeviceId, sharedDeviceId) = deviceIdRepository.getDeviceIdHolder()
            val realDeviceId = deviceIdRepository.generateDeviceId()

            val finalDeviceId = when {
                // Start afresh when the stored signature id differs from the generated one, or
                // when none is stored and no other signature exists.
                isNewDeviceIdRequired(signatureDeviceId, realDeviceId) -> {
                    deviceIdRepository.clearDeviceId()
                    realDeviceId
                }

                sharedDeviceId == null -> {
                    // if we have many clients but only first who call getDeviceId has all permission necessary
                    realDeviceId
                }

                else -> sharedDeviceId
            }
            // The generated id is always stored as the signature id, so the next call compares
            // against it.
            deviceIdRepository.setDeviceId(realDeviceId, finalDeviceId)
            finalDeviceId
        }
    }

    private fun isNewDeviceIdRequired(
        signatureDeviceId: String?,
        realDeviceId: String,
    ): Boolean {
        return (signatureDeviceId != null && signatureDeviceId != realDeviceId) ||
                (signatureDeviceId == null && !deviceIdRepository.hasOtherSignatures())

        // 1/ the first calbenex signature
        // 2/ second calbenex app install with a different signature
    }

}
