package com.lanrivik.android.hdhr

import com.lanrivik.android.ChannelFlag
import com.lanrivik.android.ChannelStateStore
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.GuideProvider
import com.lanrivik.android.util.NetworkConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the tuner jobs rest on: the order of tuners, the merged and sorted lineup, hidden and favourite state. */
@RunWith(RobolectricTestRunner::class)
class TunerRulesTest {
    @Before
    fun clear() {
        HdhrDiscovery.devices.clear()
        HdhrDiscovery.guide = null
    }

    /** A tuner in HdhrDiscovery.devices with the lineup [json] as the tuner would send it. */
    private fun tuner(id: String, name: String, json: String, legacy: Boolean = false): Device {
        val device = Device(id, null, friendlyName = name, isLegacy = legacy)
        device.channels = NetworkConfig.moshi.adapter(Array<Channel>::class.java).fromJson(json)!!
        device.channels.forEach { it.device = device }
        HdhrDiscovery.devices[id] = device
        return device
    }

    private fun numbers(filter: String): List<String> {
        GuideProvider.refreshHdhr(null)
        return GuideProvider.getFilteredEntries(filter).map { it.channel.number }
    }

    @Test
    fun tunersSortBySavedPriorityThenName() {
        tuner("P1", "Zeta", "[]")
        tuner("P2", "Alpha", "[]")
        tuner("P3", "Mid", "[]")
        assertEquals(listOf("P2", "P3", "P1"), HdhrDiscovery.sortedDevices.map { it.deviceID })

        // written as the source list saves it, read under the same name; a tuner not yet placed comes first
        AppSettings.tunerOrder = arrayOf("P1", "P2")
        assertEquals(listOf("P1", "P2"), AppSettings.tunerOrder.toList())
        assertEquals(listOf("P3", "P1", "P2"), HdhrDiscovery.sortedDevices.map { it.deviceID })

        HdhrDiscovery.devices["P3"]!!.setDisabled(true)
        assertEquals(listOf("P1", "P2"), HdhrDiscovery.visibleDevices.map { it.deviceID })
    }

    @Test
    fun lineupsMergeByNumberOrByStationAndSortByNumberOrName() {
        tuner("M1", "First", """[{"ID":"a5","GuideNumber":"5.1","GuideName":"WFIV"},
            {"ID":"a7","GuideNumber":"7.1","GuideName":"KSEV","GuideCallSign":"NET"}]""")
        tuner("M2", "Second", """[{"ID":"b5","GuideNumber":"5.1","GuideName":"WFIV"},
            {"ID":"b9","GuideNumber":"9.1","GuideName":"KNIN"},{"ID":"b12","GuideNumber":"12.1","GuideName":"ATWL","GuideCallSign":"NET"}]""")
        AppSettings.tunerOrder = arrayOf("M2", "M1")

        // the same number and call sign is one channel, taken from the first tuner; numbers sort as numbers
        assertEquals(listOf("5.1", "7.1", "9.1", "12.1"), numbers("All"))
        assertEquals("b5", GuideProvider.getEntry("5.1")!!.channel.id)

        AppSettings.setLineupOrderLabel("Channel Name")
        assertEquals(listOf("12.1", "9.1", "7.1", "5.1"), numbers("All"))

        // stacked by guide data, one station on two numbers is kept once, from the first tuner
        AppSettings.setLineupOrderLabel("Channel Number")
        AppSettings.setLineupMergeModeLabel("By Guide Data")
        assertEquals(listOf("5.1", "9.1", "12.1"), numbers("All"))
    }

    @Test
    fun hiddenAndFavouriteStateIsTheAppsOwnAndImportedFromTheTunerOnce() {
        val device = tuner("S1", "State", """[{"GuideNumber":"2.1","Favorite":1,"Hidden":1},{"GuideNumber":"3.1","Hidden":1},
            {"GuideNumber":"4.1"},{"GuideNumber":"5.1","HD":1}]""")
        // the tuner's flags come in on the first load only; favourite wins over hidden
        device.createDeviceDataSource().migrateChannelStates()
        val (c2, c3, c4, c5) = device.channels
        assertEquals(listOf(ChannelFlag.FAVORITE, ChannelFlag.HIDDEN, ChannelFlag.NONE, ChannelFlag.NONE), device.channels.map { it.state })
        c2.favorite = 0
        device.createDeviceDataSource().migrateChannelStates()
        assertEquals(ChannelFlag.FAVORITE, c2.state)

        // the state is kept under the device and read back by a new store
        c4.toggleState(ChannelFlag.FAVORITE)
        c2.toggleState(ChannelFlag.FAVORITE)
        assertEquals(ChannelFlag.FAVORITE, ChannelStateStore().getChannelState("S1", "4.1"))
        assertEquals(ChannelFlag.NONE, ChannelStateStore().getChannelState("S1", "2.1"))

        // hidden channels leave the guide, the favourites filter keeps favourites in their saved order
        c5.setState(ChannelFlag.FAVORITE)
        AppSettings.favoritesOrder = arrayOf("5.1", "4.1")
        assertEquals(listOf("2.1", "4.1", "5.1"), numbers("All"))
        assertEquals(listOf("5.1", "4.1"), numbers("Favorites"))
        assertEquals(listOf("5.1"), numbers("HD"))
        assertEquals(ChannelFlag.HIDDEN, c3.state)

        // an older app kept a legacy tuner's flags per frequency and program
        AppSettings.deviceFavorite("S2", "57000000-1", true)
        AppSettings.deviceHidden("S2", "63000000-2", true)
        val old = tuner("S2", "Legacy", """[{"GuideNumber":"2.1","Frequency":57000000,"ProgramNumber":1},
            {"GuideNumber":"3.1","Frequency":63000000,"ProgramNumber":2}]""", legacy = true)
        old.createDeviceDataSource().migrateChannelStates()
        assertEquals(listOf(ChannelFlag.FAVORITE, ChannelFlag.HIDDEN), old.channels.map { it.state })
    }
}
