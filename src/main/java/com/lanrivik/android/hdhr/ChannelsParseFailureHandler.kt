/*
 * Logs a Moshi JsonDataException together with the HTTP verb and uri. It then empties the device's
 * channels, runs migrateChannelStates on a newly created data source, and invokes the optional
 * callback, in that order.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal class ChannelsParseFailureHandler(
        private val verb: String,
        private val uri: String,
        private val e: JsonDataException,
        private val device: Device,
        private val callback: (() -> Unit)?
) {
    suspend fun run() {
        logError("HTTP", "parse error during $verb $uri", e)

        device.channels = arrayOf()
        device.channels.forEach { it.device = device }
        device.createDeviceDataSource().migrateChannelStates()

        callback?.invoke()
    }
}
