/*
 * Replaces the device's channels on the main thread with the parsed channels that pass
 * hasNoSubscription, then links each channel back to the device and migrates stored states before
 * the callback runs.
 */
package com.lanrivik.android.hdhr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyRefreshedChannels(
    private val json: Array<Channel>?,
    private val device: Device,
    private val callback: (() -> Unit)?,
) {
    suspend fun apply() {
        withContext(Dispatchers.Main) {
            // A null parse result leaves an empty array, not null.
            device.channels = json?.filter { it.hasNoSubscription }?.toTypedArray() ?: arrayOf()
            device.channels.onEach { it.device = device }
            device.createDeviceDataSource().migrateChannelStates()

            callback?.invoke()
        }
    }
}
