/*
 * Keeps the process-wide table of tuner devices keyed by device ID, and turns the cloud guide into
 * GuideEntry rows. discover fills the table in one of three ways: from test fixtures, through
 * DiscoverDevicesTask when no address is given, or from one address's discover.json. For that last
 * path, applyStatus builds a Device from the answer and refreshes its lineup. A BusyGate counts
 * outstanding requests and runs RefreshThenNotify once they all finish. refreshGuide first renews
 * stale device auth, then fetches stations and calls buildGuide, which matches them against
 * visibleDevices. discoverAll queries the manual addresses before broadcast discovery.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.GuideChannel
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.BusyGate
import com.lanrivik.android.util.automatedTest
import com.lanrivik.android.util.getNowMillis as currentTime
import com.lanrivik.android.util.log
import com.lanrivik.android.util.apiRequest
import com.lanrivik.android.util.mockTime
import com.lanrivik.android.util.moshi as moshiClient

import okio.buffer
import okio.source

import java.net.InetAddress
import java.net.UnknownHostException

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

object HdhrDiscovery {

    const val logTag = "HDHR"

    /**
     * Keyed by deviceID, so a device reported again replaces its earlier entry.
     */
    val devices = mutableMapOf<String, Device>()

    /** The tuner cloud (guide, legacy lineups); the setting hdhr.api_url points it at another host. */
    val apiUrl: String get() = AppSettings.getString("hdhr.api_url", "http://api.hdhomerun.com")

    val sortedDevices: List<Device>
        get() {
            val order = AppSettings.tunerOrder
            // Devices missing from tunerOrder get index -1, so they sort ahead of every listed
            // device; ties fall back to friendlyName.
            return devices.values.sortedWith(compareBy<Device> { order.indexOf(it.deviceID) }.then(compareBy { it.friendlyName }))
        }

    val visibleDevices: List<Device>
        get() {
            return sortedDevices.filter { !it.getDisabled() }
        }

    /**
     * Raw station list from the last fetch or fixture; buildGuide derives guide from it.
     */
    internal var stations: Array<GuideStation>? = null
    var guide: Array<GuideEntry>? = null

    /**
     * Rebuilds guide from stations, or sets it to null when there are none. It also writes the
     * station name, affiliate and image onto each matched tuner channel, so device channels change
     * as a side effect.
     */
    internal fun buildGuide() {
        val stations = stations ?: run {
            guide = null
            return
        }

        guide = stations.map { station ->
            var tunerCallSign: String? = null
            var isFavorite = false
            var isHD = false
            // the first visible device carrying this station supplies the tuner details
            for (device in visibleDevices) {
                // Matched by guide number; a device without that number is skipped.
                val channel = device.channels.find { it.guideNumber == station.number } ?: continue
                isFavorite = channel.isFavorite
                isHD = channel.isHd
                channel.guideCallSign = station.name
                channel.affiliate = station.affiliate
                channel.image = station.image
                tunerCallSign = channel.tunerCallSign
                break
            }

            // Without a tuner match, the station name fills tunerCallSign; guideCallSign prefers
            // the affiliate.
            val guideChannel = GuideChannel(
                tunerCallSign = tunerCallSign ?: station.name,
                name = station.name,
                guideCallSign = station.affiliate ?: station.name,
                number = station.number,
                imageURL = station.image,
                favorite = isFavorite,
                hd = isHD
            )

            // A station with null airings yields an empty array rather than being dropped.
            val airings = station.airings?.map { airing ->
                airing.airing(station)
            }?.toTypedArray() ?: emptyArray()

            GuideEntry(airings, guideChannel)
        }.toTypedArray()
    }

    /**
     * Reports the number of devices found through callback. With an address, only that address is
     * queried, so the count is 0 or 1.
     */
    fun discover(
        ip: String = "",
        timeout: Int = 250,
        refreshGuide: Boolean = false,
        callback: ((Int) -> Unit)? = null
    ) {
        if (mockTime) {
            log(logTag, "DVR SCREENSHOT MODE")
            // Fixture devices carry their own channels, and each channel gets its back-reference
            // to the device before channel state migration.
            val data = ChannelsApp.instance.assets.open("fixtures/recorder/devices.json").source().buffer()
            val result = moshiClient.adapter(Array<Device>::class.java).fromJson(data)!!
            result.forEach { device ->
                devices[device.deviceID] = device
                device.channels.forEach { channel ->
                    channel.device = device
                }
                device.createDeviceDataSource().migrateChannelStates()
            }

            val favorites = arrayOf("506", "511", "508", "512", "523", "513", "462", "520", "471", "479", "473", "468", "479", "463", "460")
            AppSettings.favoritesOrder = favorites

            callback?.invoke(result.size)
            return
        }
        if (automatedTest) {
            log(logTag, "SCREENSHOT MODE")
            val device = Device(
                deviceID = "DEMO",
                deviceAuth = "NONE",
                ipAddress = "demo.example",
                tunerCount = 3,
                isLegacy = false,
                friendlyName = "HDHomeRun PRIME",
                firmwareName = "hdhomerun3_cablecard",
                modelNumber = "HDHR3-CC"
            )
            devices[device.deviceID] = device

            val favorites = arrayOf("506", "511", "508", "512", "523", "513", "462", "520", "471", "479", "473", "468", "479", "463", "460")
            AppSettings.favoritesOrder = favorites

            val lineup = ChannelsApp.instance.assets.open("fixtures/lineup.json").source().buffer()
            val result = moshiClient.adapter(Array<Channel>::class.java).fromJson(lineup)!!

            device.channels = result
            device.channels.forEach { channel ->
                channel.device = device
            }

            device.createDeviceDataSource().migrateChannelStates()

            val guideContents = ChannelsApp.instance.assets.open("fixtures/guide.json").source().buffer()
            // Stations are set directly, so buildGuide runs without a network fetch.
            stations = moshiClient.adapter(Array<GuideStation>::class.java).fromJson(guideContents)!!

            buildGuide()

            callback?.invoke(1)
            return
        }

        thread {
            // with no address, the libhdhomerun broadcast finds the tuners; an address is asked over HTTP
            if (ip == "") return@thread DiscoverDevicesTask(ip, callback, timeout, refreshGuide)()
            val gate = BusyGate()
            // Set to 1 by applyStatus on success; this becomes the count handed to callback.
            val count = Ref.IntRef()

            // This hold covers the status request and is dropped at the end of applyStatus.
            gate.acquire()
            // the response is handled on the main thread
            apiRequest<DeviceStatus>(url = "http://$ip/discover.json") { status, error -> applyStatus(status, error, ip, gate, count) }

            // Registered after the request starts; when the gate goes idle, RefreshThenNotify
            // refreshes the guide if asked and then calls callback.
            gate.setOnIdle(RefreshThenNotify(refreshGuide, count, callback))
        }
    }

    /** Registers the device that answered discover.json at [ip]; discover and StatusResponseReader hand their answer here. */
    internal fun applyStatus(status: DeviceStatus?, error: Any?, ip: String, gate: BusyGate, count: Ref.IntRef) {
        if (status != null) {
            val device = Device(
                deviceID = status.deviceID,
                deviceAuth = status.deviceAuth,
                ipAddress = ip,
                tunerCount = status.tunerCount,
                isLegacy = status.hasLegacy,
                friendlyName = status.displayModel,
                firmwareName = status.firmwareName,
                firmwareVersion = status.firmwareVersion,
                isAvailableLocally = true
            )
            val cachedDevice = devices[device.deviceID]
            // A freshly built device would lose isAvailableViaDVR, so the flag is carried over
            // from the cached entry with the same ID.
            device.isAvailableViaDVR = cachedDevice?.isAvailableViaDVR ?: false
            devices[device.deviceID] = device
            log(logTag, device.toString())

            // A second hold keeps the gate busy until the lineup refresh finishes, so idle means
            // both the status and the lineup are done.
            gate.acquire()
            device.refreshLineup {
                gate.release()
            }
            count.element = 1
        } else {
            log(logTag, "failed to load status from $ip: $error")
        }
        gate.release()
    }

    /**
     * Queries each manual tuner address with a 500 ms timeout and no guide refresh, then starts
     * broadcast discovery once all have answered. deviceLimit is passed on as that discovery's
     * timeout, and completion does not receive the device count.
     */
    fun discoverAll(deviceLimit: Int = 250, shouldRefreshGuide: Boolean = false, completion: (() -> Unit)? = null) {
        val busyGate = BusyGate()
        AppSettings.manualTuners.forEach { tuner ->
            busyGate.acquire()
            discover(tuner, 500, false) {
                busyGate.release()
            }
        }

        busyGate.setOnIdle {
            discover(timeout = deviceLimit, refreshGuide = shouldRefreshGuide) {
                completion?.invoke()
            }
        }
    }

    fun refreshGuide(completion: (() -> Unit)?) {
        // if not loaded, load deviceAuth for devices
        val now = currentTime()
        // 43,200,000 ms is twelve hours. Devices whose auth is older than that, unless they need a
        // port in their address, fetch discovery again first.
        val unloaded = devices.values.filter { device -> !device.needsPortInAddress && (device.deviceAuthTime < now - 43200000) }
        if (unloaded.isNotEmpty()) {
            val busyGate = BusyGate()
            unloaded.forEach { device ->
                busyGate.acquire()
                device.fetchDiscovery {
                    busyGate.release()
                }
            }

            busyGate.setOnIdle {
                // Recurses so the staleness check runs again with the renewed auth before the
                // guide request.
                refreshGuide { completion?.invoke() }
            }
            return
        }

        // All auth strings are joined with no separator into one DeviceAuth value; if there are
        // none, there is nothing to request.
        val deviceAuth = devices.values.mapNotNull { device -> device.deviceAuth }.joinToString("")
        if (deviceAuth == "") {
            completion?.invoke()
            return
        }

        var channels = 0
        devices.values.forEach { device ->
            channels += device.channels.size
        }
        // Example: 80 channels across all devices request 24 hours of guide, while 150 request
        // only 6.
        val hours = if (channels < 120) 24 else 6

        val url = "${apiUrl}/api/guide?DeviceAuth=${deviceAuth}&Duration=${hours}"

        // On failure the error is only logged and completion is not called.
        apiRequest<Array<GuideStation>>(url = url, timeout = 10.0) { result, error ->
            if (result != null) {
                stations = result
                buildGuide()

                completion?.invoke()
            } else {
                log(logTag, "failed guideJson = $error")
            }
        }
    }

    fun channelUri(channel: String): String {
        return "hdhr://" + channel
    }

    internal fun ipToInt(ip: String): Int {
        try {
            val data = InetAddress.getByName(ip).address
            var value = 0
            value = value or ((data[0].toInt() and 0xff) shl 24)
            value = value or ((data[1].toInt() and 0xff) shl 16)
            value = value or ((data[2].toInt() and 0xff) shl 8)
            value = value or (data[3].toInt() and 0xff)
            return value
        } catch (e: UnknownHostException) {
            return 0
        }
    }

    /**
     * Reverses ipToInt by taking each byte from the high end, so 0xC0A8010A becomes 192.168.1.10.
     */
    fun intToIp(value: Int): String {
        return String.format("%d.%d.%d.%d", (value shr 24) and 0xff, (value shr 16) and 0xff,
            (value shr 8) and 0xff, (value shr 0) and 0xff)
    }
}
