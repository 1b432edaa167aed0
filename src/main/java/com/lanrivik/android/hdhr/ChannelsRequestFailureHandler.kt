/*
 * Handles a failure to send or complete the channels request: it empties the device's channels,
 * runs migrateChannelStates, and then invokes the optional callback.
 */
package com.lanrivik.android.hdhr

internal class ChannelsRequestFailureHandler(
        private val e: Throwable,
        private val device: Device,
        private val callback: (() -> Unit)?
) {
    suspend fun run() {
        device.channels = arrayOf()
        device.channels.forEach { it.device = device }
        device.createDeviceDataSource().migrateChannelStates()

        callback?.invoke()
    }
}
