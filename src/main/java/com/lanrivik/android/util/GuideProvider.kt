/*
 * Caches guide entries keyed by guide number, loaded from either a DVR server's guide or the
 * HDHomeRun device guide, and fills any gap with a placeholder built from a tuner channel. The
 * refresh callbacks set `source`, rebuild the map and stamp `lastUpdate`; the filter methods then
 * read the map to build sorted, de-duplicated channel lists for a genre, a built-in filter or a
 * server collection. `refreshing` keeps `ensureRefreshed` from starting overlapping refreshes, and
 * `refreshIfStale` chooses its age limit by source. Readers rebuild the map synchronously when
 * they find it empty.
 */
package com.lanrivik.android.util

import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.GuideChannel
import com.lanrivik.android.dvr.GuideEntry
import com.lanrivik.android.hdhr.Channel
import com.lanrivik.android.hdhr.HdhrDiscovery

object GuideProvider {
    private val TAG = "GuideProvider"

    /**
     * Set from getNowMillis() after each completed refresh; 0 means never refreshed, so
     * refreshIfStale treats the guide as stale.
     */
    private var lastUpdate: Long = 0
    /**
     * "dvr" makes loadEntries read the server guide and shortens the staleness window; "hdhr"
     * makes syncDvrSchedule a no-op.
     */
    var source = "hdhr"
    /**
     * Set and cleared only by ensureRefreshed, so a direct refresh(cb) call does not mark a
     * refresh in progress.
     */
    private var refreshing = false

    private val entries = mutableMapOf<String, GuideEntry>()

    /**
     * Loaded entries take priority; device channels only fill guide numbers still missing, and
     * since devices are visited in sortedDevices order, the first device with a number supplies
     * its placeholder.
     */
    @Synchronized
    private fun refresh() {
        entries.clear()
        // If two loaded entries share a channel number, toMap keeps the later one.
        entries.putAll(loadEntries().map { it.channel.number to it }.toMap())

        for (device in HdhrDiscovery.sortedDevices) {
            for (channel in device.channels) {
                if (entries[channel.guideNumber] == null) {
                    entries[channel.guideNumber] = createEntry(channel)
                }
            }
        }
    }

    /**
     * Builds an entry with no airings; both number slots get the tuner call sign, while the
     * call-sign slot prefers the guide call sign, e.g. tunerCallSign null and guideCallSign "WXYZ"
     * give number "Unknown" and call sign "WXYZ".
     */
    private fun createEntry(channel: Channel): GuideEntry {
        val channelNumber = channel.tunerCallSign ?: "Unknown"
        val channelCallSign = channel.guideCallSign ?: channelNumber
        return GuideEntry(
            arrayOf(),
            GuideChannel(
                channel.key,
                channelNumber,
                channelCallSign,
                channelNumber,
                channel.guideNumber,
                channel.logo,
                null,
                channel.isHidden,
                channel.isFavorite,
                channel.isHd,
                channel.title,
                channel.description,
                channel.art
            )
        )
    }

    /**
     * With DVR connected, the DVR guide is tried first and HDHR is fetched only when the rebuilt
     * map is still empty, meaning no DVR entries and no device channels.
     */
    fun refresh(cb: (() -> Unit)?) {
        if (automatedTest && !mockTime) {
            source = "hdhr"
            cb?.invoke()
            return
        }

        if (DvrDiscovery.isConnected) {
            refreshDvr {
                if (entries.isEmpty()) {
                    refreshHdhr {
                        cb?.invoke()
                    }
                } else {
                    HdhrDiscovery.guide = null
                    cb?.invoke()
                }
            }
        } else {
            refreshHdhr(cb)
        }
    }

    /**
     * Returns early under the "hdhr" source and does nothing without a server; when the fetch
     * completes, GuideUpdateState(false) is posted.
     */
    fun syncDvrSchedule(after: Long) {
        if (source == "hdhr") {
            return
        }

        DvrDiscovery.server?.fetchGuide(after) {
            lib.rxbus.core.RxBus.post(GuideUpdateState(false))
        }
    }

    /**
     * Maps a setting to a collection slug; every lookup that finds nothing falls back to
     * "Favorites", and any unlisted setting is resolved from AppSettings.quickGuideFilter rather
     * than from the setting itself.
     */
    fun resolveCollection(setting: String, heading: String?): String {
        return when (setting) {
            "All", "HD" -> setting
            "Favorites" -> {
                DvrDiscovery.server
                    ?.channelCollections
                    ?.values
                    ?.find { it.name == "Favorites" }
                    ?.slug
                    ?: "Favorites"
            }
            "Current Collection" -> {
                val collectionId = DvrDiscovery.server
                    ?.channelCollections
                    ?.values
                    ?.find { it.name == heading || it.slug == heading }
                    ?.slug
                    ?: "Favorites"
                logWithLevel("PlayerActivity", "resolve current collection: input=$heading output=$collectionId")
                collectionId
            }
            else -> {
                val collectionId = DvrDiscovery.server
                    ?.channelCollections
                    ?.values
                    ?.find { it.name == AppSettings.quickGuideFilter }
                    ?.slug
                    ?: "Favorites"
                logWithLevel("PlayerActivity", "resolve named collection: input=$heading output=$collectionId")
                collectionId
            }
        }
    }

    fun getFilteredEntries(filter: String): List<GuideEntry> {
        if (entries.isEmpty()) {
            refresh()
        }

        val selected = mutableListOf<Channel>()
        val memo = mutableMapOf<String, String>()
        // In "guide" merge mode, call sign and station id also act as identity keys, so the same
        // station on two devices collapses to the first device's channel.
        val keepSharedGuideChannels = AppSettings.lineupMergeMode == "guide"

        for (device in HdhrDiscovery.visibleDevices) {
            val channels = device.channels

            // Genre filters keep every channel here and are narrowed after sorting by the current
            // airing; any other filter is treated as a collection key, and a missing collection
            // leaves nothing from this device.
            val filtered = when (filter) {
                "Movies", "Sports", "All", "Kids", "News", "Drama" -> channels
                "HD" -> channels.filter { it.isHd }.toTypedArray()
                "Favorites" -> channels.filter { it.isFavorite }.toTypedArray()
                else -> {
                    val collection = DvrDiscovery.server?.channelCollections?.get(filter)
                    val items = collection?.items?.associate { it to true }.orEmpty()
                    channels.filter { items[it.key] == true }.toTypedArray()
                }
            }

            filtered
                .filter { !it.isHidden && !it.isDrmEnabled }
                .forEach {
                    // Key example: guideNumber "5.1" and tunerCallSign "WABC" give "5.1-WABC"; a
                    // null call sign is concatenated as the text "null".
                    val matchable = mutableListOf(it.guideNumber + "-" + it.tunerCallSign)
                    val callSign = it.guideCallSign
                    if (keepSharedGuideChannels && callSign != null) {
                        matchable.add(callSign)
                    }
                    val stationId = it.stationId
                    if (keepSharedGuideChannels && stationId != null) {
                        matchable.add(stationId)
                    }
                    var exists = false

                    // A key already claimed by another device marks the channel as a duplicate
                    for (check in matchable) {
                        // Only keys held by a different device count, so repeats on one device are
                        // kept; the memo is then overwritten with the current device, e.g. A
                        // claims "5.1-WABC", B's match is dropped and the key now records B.
                        if (memo.containsKey(check) && memo[check] != device.deviceID) {
                            exists = true
                        }

                        memo[check] = device.deviceID
                    }

                    if (!exists) {
                        selected.add(it)
                    }
                }
        }

        val favoritesOrder = AppSettings.favoritesOrder
        val collection = DvrDiscovery.server?.channelCollections?.get(filter)?.items

        return selected
            .map {
                // Favorite and HD flags are written onto the cached entry's channel, so later
                // reads of the map see the values from this device pass.
                val entry = entries[it.guideNumber] ?: createEntry(it)
                entry.channel.favorite = it.isFavorite
                entry.channel.hd = it.isHd
                entry
            }
            .sortedWith(compareBy(
                {
                    // Primary key: genre filters sort HD first because false precedes true;
                    // "Favorites" uses the position in favoritesOrder; other filters use the
                    // position of the channel id in the collection, or 1 for every entry when
                    // there is none; unlisted channels go last.
                    when (filter) {
                        "Movies", "Sports", "Kids", "News", "Drama" -> !it.channel.hd
                        "All" -> 1
                        "Favorites" -> {
                            val index = favoritesOrder.indexOf(it.channel.number)
                            if (index != -1) index else Int.MAX_VALUE
                        }
                        else -> {
                            val index = collection?.indexOf(it.channel.id) ?: 1
                            if (index != -1) index else Int.MAX_VALUE
                        }
                    }
                },
                { if (AppSettings.lineupOrder == "name") it.channel.name else "" },
                { if (AppSettings.lineupOrder == "name") 1 else it.channel.majorNumber },
                { if (AppSettings.lineupOrder == "name") 1 else it.channel.minorNumber }
            ))
            .filter {
                // Genre filters require the current airing's flag to be true, so channels with no
                // current airing are excluded.
                when (filter) {
                    "All" -> true
                    "HD" -> it.channel.hd
                    "News" -> it.currentAiring()?.isNews == true
                    "Sports" -> it.currentAiring()?.isSports == true
                    "Movies" -> it.currentAiring()?.isMovie == true
                    "Kids" -> it.currentAiring()?.isKids == true
                    "Drama" -> it.currentAiring()?.hasDramaGenre == true
                    "Favorites" -> it.channel.favorite
                    else -> true
                }
            }
    }

    /**
     * Four fixed labels come first, followed by server collection names in map iteration order, or
     * by none without a server.
     */
    fun getCollectionNames(): Array<String> {
        val favorites = mutableListOf(
            "All Channels",
            "HD Channels",
            "Favorite Channels",
            "Current Collection"
        )
        val collections = DvrDiscovery.server
            ?.channelCollections
            ?.values
            ?.map { it.name } ?: listOf()
        favorites.addAll(collections)
        return favorites.toTypedArray()
    }

    /**
     * The three optional filters follow settings; the five genre filters appear only when no
     * collections are configured, and configured collections absent from the server are skipped.
     */
    fun getFilterItems(): List<NamedFilter> {
        val collections = AppSettings.serverChannelCollections
        val hasCollections = collections.isNotEmpty()
        val items = mutableListOf<NamedFilter>()

        if (AppSettings.isShowAllChannelsFilter) items.add(NamedFilter("All"))
        if (AppSettings.isShowHdFilter) items.add(NamedFilter("HD"))
        if (AppSettings.isShowFavoritesFilter) items.add(NamedFilter("Favorites"))

        if (!hasCollections) {
            for (item in listOf("Movies", "Sports", "Drama", "News", "Kids")) {
                items.add(NamedFilter(item))
            }
        } else {
            for (item in collections) {
                val collection = DvrDiscovery.server?.channelCollections?.get(item)
                if (collection != null) {
                    items.add(NamedFilter(collection.name, collection.slug))

                }
            }
        }

        return items
    }

    /**
     * Any source other than "dvr" reads the device guide, and a null guide becomes an empty array.
     */
    fun loadEntries(): Array<GuideEntry> =
        (if (source == "dvr") DvrDiscovery.server?.guideEntries
        else HdhrDiscovery.guide)
            ?: arrayOf()

    fun getEntry(channel: String): GuideEntry? {
        if (entries.isEmpty()) {
            refresh()
        }

        return entries[channel]
    }

    /**
     * While a refresh is in progress the callback runs at once without waiting for it; otherwise
     * GuideUpdateState(true) is posted after the callback.
     */
    fun ensureRefreshed(cb: (() -> Unit)? = null) {
        if (refreshing) {
            cb?.invoke()
            return
        }

        refreshing = true
        refresh {
            refreshing = false
            cb?.invoke()
            lib.rxbus.core.RxBus.post(GuideUpdateState(true))
        }
    }

    fun refreshDvr(cb: () -> Unit) {
        // Requires a non-null server; the !! throws if DvrDiscovery.server is null.
        val server = DvrDiscovery.server!!
        server.refreshDefault {
            source = "dvr"
            refresh()
            lastUpdate = getNowMillis()
            cb()
        }
    }

    fun refreshHdhr(cb: (() -> Unit)?) {
        // In internal builds the fetch is skipped and the callback runs with source, entries and
        // lastUpdate unchanged.
        if (internalBuild) {
            cb?.invoke()
            return
        }

        HdhrDiscovery.refreshGuide {
            source = "hdhr"
            refresh()
            lastUpdate = getNowMillis()
            cb?.invoke()
        }
    }

    fun refreshIfStale() {
        // The limit is 21,600,000 ms for "hdhr" and 3,600,000 ms otherwise; for example, a DVR
        // guide stamped 61 minutes ago is refreshed unless a refresh is already in progress.
        val maxAge = if (source == "hdhr") (6 * 60 * 60 * 1000) else (60 * 60 * 1000)

        if (lastUpdate < getNowMillis() - maxAge && !refreshing) {
            ensureRefreshed()
        }
    }
}
