/*
 * Keeps a favorite or hidden flag for each channel of each device in memory, backed by
 * AppSettings. For each device the flags are stored as a string array of "channelID=code" entries
 * under a key built from the device ID. The map for a device is loaded from settings on its first
 * read or write. After that, every change goes to the cached map and then rewrites the whole
 * stored array. All public methods synchronize on the shared instance, so lookups, loads and saves
 * do not interleave.
 */
package com.lanrivik.android

import com.lanrivik.android.util.AppSettings

public class ChannelStateStore {
    /**
     * Outer key is the device ID and inner key is the channel ID; a device appears here only after
     * its first access.
     */
    private val deviceStates = hashMapOf<String, HashMap<String, ChannelFlag>>()

    companion object {
        @JvmStatic
        val instance: ChannelStateStore = ChannelStateStore()
    }

    private fun readDeviceStates(deviceID: String): Map<String, ChannelFlag> {
        return AppSettings.getStringArray("devices.$deviceID.channelState").map {
            // The split happens at the first "=" only, so a value that contains "=" stays whole;
            // "f" maps to FAVORITE and any other code maps to HIDDEN, so "7.1=f" becomes 7.1 to
            // FAVORITE.
            val parts = it.split("=", limit = 2)
            parts[0] to (if (parts[1] == "f") ChannelFlag.FAVORITE else ChannelFlag.HIDDEN)
        }.toMap()
    }

    private fun saveDeviceStates(deviceID: String, deviceState: Map<String, ChannelFlag>) {
        // NONE entries are dropped, so a cleared channel simply has no stored entry.
        val states = deviceState.map { if (it.value != ChannelFlag.NONE) it.key + "=" + it.value.config else null }.filterNotNull().toTypedArray()
        AppSettings.putStringArray("devices.$deviceID.channelState", states)
    }

    @Synchronized
    fun getChannelState(deviceID: String, channelID: String): ChannelFlag {
        val deviceState = deviceStates.getOrPut(deviceID) { HashMap(readDeviceStates(deviceID)) }
        return deviceState[channelID] ?: ChannelFlag.NONE
    }

    @Synchronized
    fun replaceDeviceState(deviceID: String, deviceState: Map<String, ChannelFlag>) {
        saveDeviceStates(deviceID, deviceState)
        // The cache is rebuilt from what was just stored rather than from the argument, so NONE
        // entries in the argument never reach the cache.
        deviceStates[deviceID] = HashMap(readDeviceStates(deviceID))
    }

    @Synchronized
    fun setChannelState(deviceID: String, channelID: String, channelState: ChannelFlag) {
        val deviceState = deviceStates.getOrPut(deviceID) { HashMap(readDeviceStates(deviceID)) }
        when (channelState) {
            // NONE is kept as absence, which matches how getChannelState defaults a missing
            // channel to NONE.
            ChannelFlag.NONE -> deviceState.remove(channelID)
            else -> deviceState[channelID] = channelState
        }
        saveDeviceStates(deviceID, deviceState)
    }
}
