/*
 * Models one network tuner as a Moshi-mapped data class and runs its HTTP, preference and
 * native-library operations. Each public request method picks a URL from the device's flags
 * (legacy, DVR-reachable, local), launches an IO coroutine and hands the call to a per-operation
 * request function; results return through the caller's callback. Firmware upgrade and device-info
 * loading go through HDHRLib native handles and write back into the device's own fields.
 * Per-device preferences live in AppSettings under keys built from deviceID. The trailing helpers
 * fetch a body with Ktor, parse it on the IO dispatcher with Moshi or Gson, and run the callback
 * on the main dispatcher whether parsing succeeds or fails.
 */
package com.lanrivik.android.hdhr

import android.content.res.AssetManager
import android.os.Handler
import com.android.volley.ParseError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lanrivik.android.ChannelStateStore
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.getNowMillis as currentTime
import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logMessage
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.ktor.client.call.receive
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import org.bytedeco.javacpp.BytePointer

/**
 * Transient fields (auth time, DVR and local availability) are not read from JSON and keep their
 * defaults on parse; deviceAuthTime is stamped with the time of construction.
 */
@JsonClass(generateAdapter = true)
data class Device(
    @Json(name="DeviceID") val deviceID: String,
    @Json(name="DeviceAuth") var deviceAuth: String?, // Useful for queries with api.hdhomerun
    @Transient var deviceAuthTime: Long = currentTime(),
    @Json(name="IPAddress") var ipAddress: String? = null,
    @Json(name="TunerCount") var tunerCount: Int = 0,
    @Json(name="IsLegacy") val isLegacy: Boolean = false,
    @Json(name="FriendlyName") var friendlyName: String = "",
    @Json(name="FirmwareName") var firmwareName: String? = null,
    @Json(name="FirmwareVersion") var firmwareVersion: String? = null,
    @Json(name="ModelNumber") var modelNumber: String? = null,
    @Json(name="Channels") var channelsValue: Array<Channel>? = null,
    @Transient var isAvailableViaDVR: Boolean = false,
    @Transient var isAvailableLocally: Boolean = false
) {
    /**
     * Never returns null: a missing Channels list reads as an empty array, and assigning replaces
     * the backing channelsValue.
     */
    var channels: Array<Channel>
        get() = channelsValue ?: emptyArray()
        set(v) {
            channelsValue = v
        }

    val isRemoteDvrOnly: Boolean
        get() = isAvailableViaDVR && !isAvailableLocally

    /**
     * Returns one of two fixed date stamps: the newer one for the listed firmware families, the
     * older one for all others, so an unknown or null firmwareName gets the older stamp.
     */
    fun getLatestFirmwareDate(): String {
        return if (isHdhr4 || isAtsc5 || isAtscFirmware || isCableCard3 || isDvbcFirmware || isCablecard3Tech) {
            return "20190621"
        } else {
            "20170930"
        }
    }

    /**
     * A host that already contains a colon is used as is; otherwise the fixed port is appended.
     */
    val addressWithPort: String
        get() = if (hasPortInIp) ipAddress + "" else ipAddress + ":5004"

    /**
     * Legacy devices key channels by frequency and program number joined with a colon, e.g.
     * frequency 57000000 and program 3 give "57000000:3"; newer devices use the guide number.
     */
    fun channelKey(channel: Channel): String {
        return if (isLegacy)
            channel.frequency.toString() + ":" + channel.programNumber
        else
            channel.guideNumber
    }

    val isAtsc5: Boolean
        get() = firmwareName == "hdhomerun5_atsc"

    val isHdhr4: Boolean
        get() = when (firmwareName) {
            "hdhomerun4_atsc",
            "hdhomerun4_tech_atsc",
            "hdhomerun4_dvbt" -> true
            else -> false
        }

    val isCableCard3: Boolean
        get() = firmwareName == "hdhomerun3_cablecard"

    val needsPortInAddress: Boolean
        get() = hasPortInIp || isTellyOrCompat

    val isDvbcFirmware: Boolean
        get() = firmwareName?.contains("_dvbc") ?: false

    val isCablecard3Tech: Boolean
        get() = firmwareName == "hdhomerun3_tech_cablecard"

    val isAtscFirmware: Boolean
        get() = firmwareName == "hdhomeruntc_atsc"

    /**
     * A null or blank IP address also counts as this kind of device, which sends refreshLineup to
     * the DVR server instead of the device.
     */
    val isTellyOrCompat: Boolean
        get() = ipAddress.isNullOrBlank()
                ||
                modelNumber == "HDHR-TELLY" ||
                        modelNumber == "HDHRCOMPAT-1"

    val hasPortInIp: Boolean
        get() = ipAddress?.contains(":") ?: false

    fun toggleChannel(channel: String, state: String, callback: (json: Map<String, Any>?, error: Throwable?) -> Unit) {
        if (isAvailableViaDVR) {
            // The state picks the endpoint and value: "x" gives toggle_hidden?value=true, "-"
            // gives toggle_favorite?value=false, and any other state gives
            // toggle_favorite?value=true. Requires DvrDiscovery.server to be set, or the !!
            // throws.
            val url = DvrDiscovery.server!!.baseUrl + "/devices/" + deviceID + "/channels/" + channel + "/toggle_" + (if (state == "x") "hidden" else "favorite") + "?value=" + (if (state == "-") "false" else "true")
            val method = HTTPRequester.Method.PUT
            logMessage("HTTP", "Requesting ${method.name} $url")

            CoroutineScope(Dispatchers.IO).launch {
                toggleRequest(method = method, url = url, sslOverride = false, timeout = 30.0, callback = callback, retryIfLong = url)
            }

        } else {
            // The state is put directly in front of the channel, so state "+" with channel "5.1"
            // posts favorite=+5.1.
            val url = "http://" + ipAddress + "/lineup.post?favorite=" + state + channel
            val method = HTTPRequester.Method.POST
            logMessage("HTTP", "Requesting ${method.name} $url")

            CoroutineScope(Dispatchers.IO).launch {
                legacyToggleRequest(method = method, url = url, sslOverride = false, timeout = 30.0, callback = callback, retryIfLong = url)
            }
        }
    }

    /**
     * URL choice follows a fixed order: legacy devices use the cloud lineup API with DeviceAuth,
     * then DVR-only or address-less devices use the DVR server, and all others query the device
     * itself.
     */
    fun refreshLineup(callback: (() -> Unit)?) {
        val url: String
        if (isLegacy) {
            url = HdhrDiscovery.apiUrl + "/api/lineup?DeviceAuth=" + deviceAuth + "&tuning"
        } else if (isTellyOrCompat || isRemoteDvrOnly) {
            url = DvrDiscovery.server!!.baseUrl + "/devices/" + deviceID + "/channels"
        } else {
            url = "http://" + ipAddress + "/lineup.json?tuning&show=found"
        }

        val method = HTTPRequester.Method.GET
        // Keep the device auth token out of the log
        val loggedUrl = if (isLegacy) url.replace("DeviceAuth=$deviceAuth", "DeviceAuth=***") else url
        logMessage("HTTP", "Requesting ${method.name} $loggedUrl")

        CoroutineScope(Dispatchers.IO).launch {
            // Uses a 4-second timeout, shorter than the 30 seconds used by the other requests
            // here.
            refreshLineupRequest(method = method, url = url, sslOverride = false, timeout = 4.0, device = this@Device, callback = callback, retryIfLong = url)
        }
    }

    fun fetchDiscovery(callback: (() -> Unit)?) {
        // A device not reachable locally has no discover endpoint to ask, so the callback runs at
        // once on the calling thread.
        if (!isAvailableLocally) {
            callback?.invoke()
            return
        }
        val url = "http://" + ipAddress + "/discover.json"
        val method = HTTPRequester.Method.GET

        CoroutineScope(Dispatchers.IO).launch {
            discoverRequest(method = method, url = url, sslOverride = false, timeout = 30.0, device = this@Device, callback = callback, retryIfLong = url)
        }
    }

    fun isDemo(): Boolean {
        return deviceID == "DEMO"
    }

    /**
     * Preference keys embed deviceID, so settings stay with the device across address changes;
     * "none" is returned when nothing is stored.
     */
    fun getTranscoder(): String {
        return AppSettings.getString("devices.$deviceID.transcoder", "none")
    }

    fun setTranscoder(value: String) {
        val prefKey = "devices.$deviceID.transcoder"
        AppSettings.putString(prefKey, value)
    }

    fun getDisabled(): Boolean {
        val prefKey = "devices.$deviceID.disabled"
        return AppSettings.getBoolean(prefKey, false)
    }

    fun setDisabled(value: Boolean) {
        val prefKey = "devices.$deviceID.disabled"
        AppSettings.putBoolean(prefKey, value)
    }

    /**
     * The source string is appended unencoded to the query.
     */
    fun startScan(source: String, callback: (() -> Unit)?) {
        val url = "http://" + ipAddress + "/lineup.post?scan=start&source=" + source
        val method = HTTPRequester.Method.POST
        CoroutineScope(Dispatchers.IO).launch {
            startScanRequest(method = method, url = url, sslOverride = false, timeout = 30.0, callback = callback, retryIfLong = url)
        }
    }

    fun upgradeFirmware(callback: ((err: String?) -> Unit)?) {
        // Don't upgrade if not needed
        if (needsFirmwareUpdate()) {
            callback?.invoke("No firmware update available")
            return
        }

        // The no-argument Handler binds to the calling thread's Looper, so every callback below is
        // posted back to that thread, and the calling thread must have a Looper.
        val mainHandler = Handler()

        thread(start = true, name = "hdhr-firmware") {
            // The asset path is built from firmwareName and the bundled date, e.g.
            // firmware/hdhomerun4_atsc_firmware_<date>.bin.
            val fwFilename = "firmware/"+this.firmwareName+"_firmware_" + getLatestFirmwareDate() + ".bin"
            val ctx = ChannelsApp.instance
            // Any earlier copy is deleted first so a failed copy never leaves a stale image to
            // send.
            val copyDest = File(ctx.filesDir, "firmware.bin")
            copyDest.delete()
            try {
                ctx.assets.open(fwFilename, AssetManager.ACCESS_STREAMING).use { input ->
                    copyDest.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (err: IOException) {
                logMessage("HDHR", "$fwFilename copy failed: $err")
                mainHandler.post {
                    callback?.invoke("Could not copy firmware")
                }
                return@thread
            }

            logMessage("HDHR", "upgrading device $deviceID ($ipAddress) with $fwFilename (${copyDest.absolutePath})")

            val dev = HDHRLib.hdhomerun_device_create_from_str(ipAddress, null)

            // A result of zero or below counts as failure; the native handle is destroyed before
            // returning.
            if (HDHRLib.hdhomerun_device_upgrade_filename(dev, BytePointer(copyDest.absolutePath)) <= 0)
            {
                HDHRLib.hdhomerun_device_destroy(dev)
                mainHandler.post {
                    callback?.invoke("Unable to send firmware to device")
                }
                return@thread
            }

            // Wait, then poll the device's version for up to 60 more seconds
            Thread.sleep(10000)

            val version = BytePointer()
            var i = 0
            // After the initial 10-second wait, polls once per second; each failure raises i, and
            // the 61st failure makes i exceed 60 and ends the loop with an error.
            while (true) {
                if (HDHRLib.hdhomerun_device_get_version(dev, version, null) >= 0) {
                    firmwareVersion = version.string
                    break
                }
                if (++i > 60) {
                    mainHandler.post {
                        callback?.invoke("Unable to find device after upgrade")
                    }
                    break
                }
                Thread.sleep(1000)
            }
            HDHRLib.hdhomerun_device_destroy(dev)

            // i stays at 60 or below only when the version read succeeded, so success is reported
            // only when the error callback was not.
            if (i <= 60) {
                mainHandler.post {
                    callback?.invoke(null)
                }
            }
        }
    }

    // True for demo devices and for firmware that is unknown or not older than the bundled one
    fun needsFirmwareUpdate(): Boolean {
        // Versions compare as strings, which orders correctly only while both are digit strings of
        // equal length.
        return isDemo() || firmwareVersion == null || firmwareVersion!! >= getLatestFirmwareDate()
    }

    fun fetchLineupStatus(callback: (result: LineupStatus?, error: Throwable?) -> Unit) {
        val url = "http://" + ipAddress + "/lineup_status.json"
        val method = HTTPRequester.Method.GET
        CoroutineScope(Dispatchers.IO).launch {
            lineupStatusRequest(method = method, url = url, sslOverride = false, timeout = 30.0, callback = callback, retryIfLong = url)
        }
    }

    fun createDeviceDataSource(): DeviceChannelMigrator {
        return DeviceChannelMigrator(ChannelStateStore.instance, this)
    }

    /**
     * Blocks on native calls. Model and firmware names are overwritten even with null when the
     * library returns no string, while firmwareVersion keeps its old value if the version read
     * fails.
     */
    fun loadDeviceInfo() {
        val dev = HDHRLib.hdhomerun_device_create_from_str(ipAddress, null)

        val modelName = HDHRLib.hdhomerun_device_get_hw_model_str(dev)
        modelNumber = modelName?.string

        val fwName = HDHRLib.hdhomerun_device_get_model_str(dev)
        firmwareName = fwName?.string

        val version = BytePointer()
        if (HDHRLib.hdhomerun_device_get_version(dev, version, null) >= 0)
            firmwareVersion = version.string

        HDHRLib.hdhomerun_device_destroy(dev)
    }

    /**
     * Identity is deviceID alone, replacing the data-class equality, so copies with different
     * addresses or channel lists are equal and collapse into one entry in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Device

        if (deviceID != other.deviceID) return false

        return true
    }

    override fun hashCode(): Int {
        return deviceID.hashCode()
    }

    /**
     * Runs on GlobalScope. The body is decoded on IO and the callback always runs on Main. uri is
     * used only in the log message. T::class.java drops type arguments, so generic targets decode
     * as raw types.
     */
    protected inline fun <reified T : Any> makeGsonRequest(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        crossinline callback: (T?, Throwable?) -> Unit,
        uri: String) {
        GlobalScope.launch {
            try {
                httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(url)

                    if (acceptHeader) header(HttpHeaders.Accept, "application/json")

                    if (body != null) {
                        header(HttpHeaders.ContentType, "application/json")
                        this.body = body
                    }

                    // Seconds become milliseconds, e.g. 30.0 becomes 30000.
                    timeout { requestTimeoutMillis = (timeout * 1000).toLong() }
                }.execute { response ->
                    val channel: ByteReadChannel = response.receive()
                    // Errors in receiving or decoding the body are handled here; errors from
                    // building or sending the request reach the outer catch.
                    try {
                        withContext(Dispatchers.Default) {
                            val result = withContext(Dispatchers.IO) {
                                val text = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).readText()
                                // The Gson path decodes from text read with the response charset,
                                // defaulting to UTF-8.
                                if (moshi) Moshi.Builder().build().adapter(T::class.java).fromJson(text)
                                else Gson().fromJson(text, T::class.java)
                            }
                            withContext(Dispatchers.Main) { callback(result, null) }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $uri", e)
                            callback(null, e)
                        }
                    } catch (e: JsonParseException) {
                        // Gson failures are wrapped in Volley's ParseError before being passed on,
                        // while Moshi data errors are logged and passed unwrapped.
                        withContext(Dispatchers.Main) { callback(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { callback(null, e) }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    callback(null, e)
                }
            }
        }
    }
}

/**
 * Returns a lambda rather than running it, so callers must call invoke() to log the error and fire
 * the callback.
 */
internal fun JsonDataException.parseErrorHandler(verb: String, uri: String, callback: (() -> Unit)?) = {
    logError("HTTP", "parse error during $verb $uri", this)
    callback?.invoke()
}

internal fun JsonParseException.parseErrorHandler(callback: (() -> Unit)?) = {
    logError("HTTP", "parse error", ParseError(this))
    callback?.invoke()
}

/**
 * Returns a lambda that only fires the callback; the receiver is not used.
 */
internal fun Throwable.addCallback(callback: (() -> Unit)?) = {
    callback?.invoke()
}

// Fixed connect timeout; request and socket timeouts follow the given seconds.
private class TimeoutConfigurator(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 5000L

        // A value of 4.0 seconds gives 4000 ms for the request and socket limits, while connecting
        // is always capped at 5000 ms.
        config.requestTimeoutMillis = (timeout * 1000L).toLong()
        config.socketTimeoutMillis = (timeout * 1000L).toLong()
    }
}

// Parses the response body as a JSON map, with Moshi or with Gson.
internal class ParseJsonBody(private val channel: ByteReadChannel, private val moshi: Boolean, private val it: HttpResponse) {
    suspend operator fun invoke(): Map<String, Any>? {
        val stream = channel.toInputStream()
        @Suppress("UNCHECKED_CAST")
        return if (moshi) {
            // Moshi reads raw bytes through an okio buffer and ignores the response charset.
            NetworkConfig.moshi.adapter(Map::class.java).fromJson(stream.source().buffer())
        } else {
            // Gson reads through a 128 KiB buffered reader using the response charset, or UTF-8
            // when none is given.
            Gson().fromJson(channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8).buffered(131072), Map::class.java)
        } as Map<String, Any>?
    }
}

/**
 * The cast throws ClassCastException when the parsed value is not null and not a map, and that
 * exception reaches the caller's catch. The callback takes no arguments, so it is told only that
 * the work is done.
 */
internal class DeliverJsonCallback(private val json: Any?, private val callback: (() -> Unit)?) {
    operator fun invoke() {
        @Suppress("UNCHECKED_CAST")
        json as Map<String, Any>?
        callback?.invoke()
    }
}

/**
 * The URL is held in a Ref.ObjectRef and read from element when the request is built, so a value
 * assigned before run() is the one requested.
 */
internal class GsonRequestCoroutine2(private val verb: String, private val url: Ref.ObjectRef<String>, private val acceptHeader: Boolean, private val body: ByteArray?, private val timeout: Double, private val moshi: Boolean, private val uri: String, private val callback: (() -> Unit)?) {
    suspend fun run() {
        try {
            val client = NetworkConfig.httpClient
            val response = client.request<HttpStatement>(HttpRequestBuilder().apply {
                method = HttpMethod.parse(verb)
                url(this@GsonRequestCoroutine2.url.element)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                if (this@GsonRequestCoroutine2.body != null) {
                    header("Content-Type", "application/json")
                    this.body = this@GsonRequestCoroutine2.body
                }
                timeout(TimeoutConfigurator(this@GsonRequestCoroutine2.timeout))
            })
            // Parsing and callback delivery happen inside execute, while the response is still
            // open.
            response.execute { GsonResponseCoroutine2(moshi, verb, uri, callback).invoke(it) }
        } catch (e: Throwable) {
            // Reached by transport or timeout errors, or by a failing receive in
            // GsonResponseCoroutine2, which sits outside that class's own try.
            withContext(Dispatchers.Main) {
                e.addCallback(callback).invoke()
            }
        }
    }

}

private class GsonResponseCoroutine2(private val moshi: Boolean, private val verb: String, private val uri: String, private val callback: (() -> Unit)?) {
    /**
     * Every path ends by running the callback once on Main: after parsing succeeds, or after a
     * logged data or parse error, or after any other failure.
     */
    suspend operator fun invoke(response: HttpResponse) {
        val channel = response.receive<ByteReadChannel>()
        try {
            // coroutineScope keeps failures inside the parse and delivery steps within this try,
            // so the catches below see them.
            coroutineScope {
                val json = withContext(Dispatchers.IO) {
                    ParseJsonBody(channel, moshi, response).invoke()
                }
                withContext(Dispatchers.Main) {
                    DeliverJsonCallback(json, callback).invoke()
                }
            }
        } catch (e: JsonDataException) {
            // Only Moshi data errors are logged with the verb and URI; the Gson branch logs a
            // generic message.
            withContext(Dispatchers.Main) {
                e.parseErrorHandler(verb, uri, callback).invoke()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                e.parseErrorHandler(callback).invoke()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                e.addCallback(callback).invoke()
            }
        }
    }
}
