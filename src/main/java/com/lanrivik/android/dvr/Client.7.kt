package com.lanrivik.android.dvr

import android.content.Context
import com.android.volley.ParseError
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.hdhr.HdhrDiscovery
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.showToast
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Client(private val context: Context) {

    private suspend fun refreshVirtualDevice(
        response: HttpResponse,
        verb: String,
        uri: String,
        moshi: Boolean,
        callback: (Device?) -> Unit
    ) {
        // The body is received before the try, so a failure here is not caught by the handlers
        // below.
        val channel = response.receive<ByteReadChannel>()
        try {
            withContext(Dispatchers.Default) {
                val device = withContext(Dispatchers.IO) {
                    parseVirtualDevice(channel, moshi, response)
                }

                withContext(Dispatchers.Main) {
                    if (device == null) {
                        callback.invoke(null)
                        // A null parse result reaches the callback as null and leaves the registry
                        // unchanged.
                        return@withContext
                    }

                    // Local availability is carried over from a device already registered under
                    // the same id, or false if there is none.
                    device.isAvailableLocally =
                        HdhrDiscovery.devices[device.deviceId]?.isAvailableLocally ?: false
                    device.isAvailableViaDVR = true

                    // Channels point back to this device before it replaces the registry entry.
                    device.channelsOrEmpty.forEach {
                        it.device = device
                    }

                    HdhrDiscovery.devices[device.deviceId] = device
                    device.createDeviceDataSource().refresh()

                    callback.invoke(device)
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                logError("HTTP", "parse error during ${verb} ${uri}", e)
                showToast(context, "Virtual device error: ${e}")
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                val parseError = ParseError(e)
                showToast(context, "Virtual device error: ${parseError}")
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                showToast(context, "Virtual device error: ${t}")
            }
        }
    }
}
