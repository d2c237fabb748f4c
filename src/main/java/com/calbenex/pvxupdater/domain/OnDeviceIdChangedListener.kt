package com.calbenex.pvxupdater.domain

/**
 * Listener interface for receiving device ID change events.
 */
interface OnDeviceIdChangedListener {

    /**
     * Called when the device ID changes.
     *
     * @param deviceId The new device ID.
     */
    fun onDeviceIdChanged(deviceId: String)
}
