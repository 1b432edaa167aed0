/*
 * Logs a Gson JsonParseException under the discovery log tag, together with the device ID, using a
 * Volley ParseError to build the message. It then empties the device's channels, runs
 * migrateChannelStates, and invokes the optional callback.
 */
package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.google.gson.JsonParseException
import com.lanrivik.android.util.logMessage

internal class ChannelsVolleyParseErrorHandler(
        private val e: JsonParseException,
        private val device: Device,
        private val callback: (() -> Unit)?
) {
    suspend fun run() {
        logMessage(HdhrDiscovery.logTag, "failed to load channels of ${device.deviceID}: ${ParseError(e)}")

        device.channels = arrayOf()
        device.channels.forEach { it.device = device }
        device.createDeviceDataSource().migrateChannelStates()

        callback?.invoke()
    }
}
