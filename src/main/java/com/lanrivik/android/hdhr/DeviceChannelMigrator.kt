/*
 * Converts a device's saved channel choices into ChannelStateStore entries and replays channel
 * states back to the device. migrateChannelStates runs at most once per device ID, guarded by a
 * settings flag, and picks the favorite/hidden path for legacy devices or computed states
 * otherwise. migrateChannels walks a copy of the channel list one channel at a time, starting each
 * toggle from the previous toggle's completion callback.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.ChannelFlag
import com.lanrivik.android.ChannelStateStore
import com.lanrivik.android.util.AppSettings

class DeviceChannelMigrator(private val manager: ChannelStateStore,
                            val device: Device) {
    fun migrateChannels(callback: (() -> Unit)?) {
        val channels = device.channels.toMutableList()
        // The task consumes a fresh copy, so removing entries never changes device.channels.
        ChannelMigrationTask(channels, callback).migrateNext()
    }

    inner class ChannelMigrationTask(private val channels: MutableList<Channel>,
                                     private val callback: (() -> Unit)?) {
        /**
         * The next call is made only from the toggle callback, so toggles run in sequence; with
         * three channels the final callback fires after the third toggle reports back.
         */
        fun migrateNext() {
            if (channels.isNotEmpty()) {
                val channel = channels.removeAt(0 /* first, always */)
                device.toggleChannel(channel.guideNumber, channel.state.hdhr) { _, _ ->
                    migrateNext()
                }
            } else {
                // An empty channel list invokes the callback immediately.
                callback?.invoke()
            }
        }
    }

    fun saveChannelStates() {
        val channels = device.channels
        // With duplicate guide numbers, associate keeps the last channel's state.
        val channelStates = channels.associate {
            it.guideNumber to it.computeState()
        }

        manager.replaceDeviceState(device.deviceID, channelStates)
    }

    fun migrateChannelStates() {
        val settingsKey = "devices.${device.deviceID}.channelStateMigrated"

        if (AppSettings.getBoolean(settingsKey, false)) {
            return
        }

        // Either branch replaces the device's whole stored state rather than merging into it.
        if (device.isLegacy) {
            saveFavoriteStates()
        } else {
            saveChannelStates()
        }

        // The flag is written only after the state is saved, so an exception while saving leaves
        // it unset and the next call retries.
        AppSettings.putBoolean(settingsKey, true)
    }

    fun saveFavoriteStates() {
        val channels = device.channels
        val channelStates = channels.associate {
            val keyV2 = "${it.frequency}-${it.programNumber}"
            val keyV3 = "${it.frequency}:${it.programNumber}"

            // Favorite wins when a key is both favorite and hidden; frequency 57000000 and program
            // 3 are read under "57000000-3" and stored under "57000000:3".
            val state = when {
                AppSettings.deviceFavorite(device.deviceID, keyV2) -> ChannelFlag.FAVORITE
                AppSettings.deviceHidden(device.deviceID, keyV2) -> ChannelFlag.HIDDEN
                else -> ChannelFlag.NONE
            }

            keyV3 to state
        }

        manager.replaceDeviceState(device.deviceID, channelStates)
    }
}
