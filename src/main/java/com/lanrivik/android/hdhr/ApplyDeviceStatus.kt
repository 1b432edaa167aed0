package com.lanrivik.android.hdhr

import com.lanrivik.android.util.getNowMillis as currentTimeMillis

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
        device.modelNumber = it.modelNumber
        device.deviceAuth = it.deviceAuth
        // Auth time is the local clock at apply time, not a value from the response.
        device.deviceAuthTime = currentTimeMillis()
        device.friendlyName = it.displayModel
        device.firmwareName = it.firmwareName
        device.firmwareVersion = it.firmwareVersion
        device.tunerCount = it.tunerCount
    }
    callback?.invoke()
}
