package com.lanrivik.android.hdhr

// Sort key: position of the device id within the given order.
internal class DeviceOrderKey(private val order: Array<String>) : (Device) -> Comparable<*> {
    override fun invoke(d: Device): Comparable<*> {
        // Devices missing from order get -1, so an ascending sort puts them first.
        return order.indexOf(d.deviceID)
    }
}
