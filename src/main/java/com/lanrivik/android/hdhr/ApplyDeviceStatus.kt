package com.lanrivik.android.hdhr

import com.lanrivik.android.util.currentTimeMillis

/**
 * Writes the fields of a parsed [DeviceStatus] onto [device] and fires the optional
 * completion callback.
 */
fun applyDeviceStatus(
    status: DeviceStatus?,
    device: Device,
    callback: (() -> Unit)?,
) {
    // A null status leaves the device untouched, but the callback below still fires.
    status?.let {
        device.setModelNumber(it.modelNumber)
        device.setDeviceAuth(it.deviceAuth)
        // Auth time is the local clock at apply time, not a value from the response.
        device.setDeviceAuthTime(currentTimeMillis())
        device.setFriendlyName(it.displayModel)
        device.setFirmwareName(it.firmwareName)
        device.setFirmwareVersion(it.firmwareVersion)
        device.setTunerCount(it.tunerCount)
    }
    callback?.invoke()
}
