/*
 * Searches for tuners through the native hdhomerun discovery calls, either across the network or
 * at one address, and records each one as a Device in HdhrDiscovery.devices. Each device gets a
 * discovery fetch and, unless DVR channels can be reused, a lineup refresh. Every request holds
 * the BusyGate until its ReleaseAction fires. Once the gate is idle, the callback receives the
 * device count, after a guide refresh when refreshGuide is set.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.logDebug
import com.lanrivik.android.util.apiRequest

internal class DiscoverDevicesTask (
        private val ip: String,
        private val callback: ((Int) -> Unit)?,
        private val timeout: Int,
        private val refreshGuide: Boolean) : () -> Unit {

    override operator fun invoke() = discover()

    private fun discover() {
        // An empty ip is passed to the native search as address 0.
        val intAddress = if (ip != "") HdhrDiscovery.ipToInt(ip) else 0
        // A given ip that converts to 0 reports zero devices and returns before any search.
        if (ip != "" && intAddress == 0) {
            callback?.invoke(0)
            return
        }

        // Room for 64 results; the max count passed below must match this size.
        val devs = HDHRLib.hdhomerun_discover_device_t(64)
        var deviceCount = HDHRLib.hdhomerun_discover_find_devices_custom_v3(
                intAddress,
                HDHRLib.HDHOMERUN_DEVICE_TYPE_TUNER,
                HDHRLib.HDHOMERUN_DEVICE_ID_WILDCARD,
                devs,
                64,
                timeout)

        logDebug(HdhrDiscovery.logTag,
                "found $deviceCount devices${if (ip != "") " for $ip" else ""} [timeout=$timeout]")

        val busyGate = BusyGate()
        if (deviceCount > 0) {
            for (i in 0 until deviceCount) {
                val discoveredDevice = devs.position(i.toLong())
                val ipString = HdhrDiscovery.intToIp(discoveredDevice.ip_addr())

                // The id becomes 8 uppercase hex digits, e.g. 0x1A2B gives 00001A2B; the tuner
                // count byte is masked, so -1 reads as 255.
                val device = Device(
                        String.format("%08X", discoveredDevice.device_id()), // hd hr ids are 8 digit hex codes
                        discoveredDevice.device_auth().string,
                        ipAddress = ipString,
                        tunerCount = discoveredDevice.tuner_count().toInt() and 0xFF,
                        isLegacy = discoveredDevice.is_legacy(),
                        isAvailableLocally = true
                )
                device.loadDeviceInfo()

                // The replaced entry's DVR flag and channels are read before the put below
                // overwrites that entry.
                val oldDevice = HdhrDiscovery.devices[device.deviceID]
                device.isAvailableViaDVR = oldDevice?.isAvailableViaDVR ?: false
                val channelsAvailableViaDVR = HdhrDiscovery.devices[device.deviceID]?.channels
                HdhrDiscovery.devices[device.deviceID] = device

                logDebug(HdhrDiscovery.logTag, device.toString())

                // Acquire before the request starts, so the gate cannot go idle before its release
                // arrives.
                busyGate.acquire()
                device.fetchDiscovery(ReleaseAction(busyGate))

                if (device.isAvailableViaDVR && channelsAvailableViaDVR != null) {
                    // if we don't need a duplicate fetch, use the old channels instead
                    device.channels = channelsAvailableViaDVR
                    // Reused channels are pointed at the new Device object rather than the
                    // replaced one.
                    device.channels.forEach { it.device = device }
                } else {
                    busyGate.acquire()
                    device.refreshLineup(ReleaseAction(busyGate))
                }
            }
        }

        // This runs only for a specific ip with no answer. deviceCount becomes 1 if the address
        // returns parseable JSON.
        if (ip != "" && deviceCount == 0) {
            busyGate.acquire()

            // nothing answered the discovery broadcast, so ask the address directly
            val url = "http://$ip/discover.json"

            // The timeout is divided by 1000.0, so 5000 becomes 5.0; a hit only raises the count
            // and is not stored in devices.
            apiRequest<Device>(url = url, timeout = timeout / 1000.0) { device, _ ->
                if (device != null) {
                    deviceCount = 1
                }
                busyGate.release()
            }
        }

        // Runs once every acquire has been released. deviceCount is read at that point, so a
        // direct-request hit counts.
        busyGate.setOnIdle {
            if (refreshGuide) {
                HdhrDiscovery.refreshGuide { callback?.invoke(deviceCount) }
            } else {
                callback?.invoke(deviceCount)
            }
        }
    }
}
