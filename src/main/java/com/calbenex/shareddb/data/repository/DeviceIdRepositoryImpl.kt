/*
 * Obtains and stores a device identifier. The signature id lives in private settings and the
 * shared id in shared settings, both through the delegated BaseRepository. generateDeviceId
 * prefers the telephony device id when permission is granted, then falls back to Build.SERIAL,
 * then to ANDROID_ID. The debug id is a fixed constant.
 */
package com.calbenex.shareddb.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import com.calbenex.shareddb.AppDataProvider
import com.calbenex.shareddb.domain.DeviceIdHolder
import com.calbenex.shareddb.domain.DeviceIdRepository

class DeviceIdRepositoryImpl(
    baseRepository: BaseRepository,
    appDataProvider: AppDataProvider
) : DeviceIdRepository, BaseRepository by baseRepository, AppDataProvider by appDataProvider {

    companion object {
        private const val SIGNATURE_DEVICE_ID = "signatureDeviceId"
        private const val SHARED_DEVICE_ID = "deviceId"
    }

    override fun getDebugDeviceId() = "000000000000000"

    override fun getDeviceIdHolder() = DeviceIdHolder(
            signatureDeviceId = getPrivateSetting(SIGNATURE_DEVICE_ID),
            sharedDeviceId = getSharedSetting(SHARED_DEVICE_ID)
        )

    override fun generateDeviceId(): String {
        if (hasPermissionToReadDeviceData()) {
            // Any exception from the telephony lookup is swallowed, so a failure falls through to
            // the serial or ANDROID_ID fallback.
            val uniqueDeviceId = runCatching { getUniqueDeviceId() }.getOrNull()
            if (uniqueDeviceId != null) {
                return uniqueDeviceId
            }
        }
        return if (Build.SERIAL == "unknown") getAndroidId() else Build.SERIAL
    }

    /**
     * Returns an empty string when ANDROID_ID is null.
     */
    private fun getAndroidId() = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    ).orEmpty()

    @SuppressLint("MissingPermission")
    private fun getUniqueDeviceId() = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId

    override fun setDeviceId(signatureDeviceId: String, sharedDeviceId: String) {
        setPrivateSetting(SIGNATURE_DEVICE_ID, signatureDeviceId)
        setSharedSetting(SHARED_DEVICE_ID, sharedDeviceId)
    }

    override fun clearDeviceId() {
        deletePrivateSetting(SIGNATURE_DEVICE_ID)
        deleteSharedSetting(SHARED_DEVICE_ID)
    }

    /**
     * True when some shared provider holds a signatureDeviceId value, a key that this class itself
     * writes only to the private scope.
     */
    override fun hasOtherSignatures() = getSharedSetting(SIGNATURE_DEVICE_ID) != null
}
