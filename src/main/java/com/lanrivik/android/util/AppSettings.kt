/*
 * Keeps the app's user settings in the default SharedPreferences and exposes each one as a typed
 * property, a getter/setter pair or a label converter. initPreferences must run first. It binds
 * the prefs field, then moves values from older keys, such as the allow_deletion flag and the
 * string bitrate choices, into their current keys. Nearly every accessor reads and writes through
 * the typed get/put helpers, and each put calls apply, so later reads see the value at once while
 * the disk write happens in the background. Label pairs convert between stored codes and menu
 * text, and a few values, such as streamingBitrate and currentChannel, combine several stored
 * keys.
 */
package com.lanrivik.android.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording
import java.util.UUID

/**
 * A single shared instance, so every caller sees the same prefs and defaults; no setting is cached
 * here, and each read goes back to SharedPreferences.
 */
object AppSettings {
    /**
     * Set only by initPreferences; because the field is lateinit, reading any setting before that
     * call throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Must run before any other member is used, and prefs must be assigned before the migrations
     * below, because they read and write through it.
     */
    fun initPreferences(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Migrate old allow_deletion setting
        if (!prefs.getBoolean("app.library.allow_deletion", true)) {
            // The default true means an absent key counts as allowed. Only a stored false becomes
            // the "none" deletion policy, and the old key is removed in the same edit so this runs
            // once. A stored true is left in place.
            prefs.edit()
                .putString("library.allowdeletionforsourcetype", "none")
                .remove("app.library.allow_deletion")
                .apply()
        }

        // Migrate old string bitrate settings to integer (kbps)
        migrateBitrateSetting("dvr.streaming_quality_home", "original", "streaming.quality.local.bitrate")
        // Each old default passed here must equal the default the old key was read with, because
        // migrateBitrateSetting treats a value equal to it as unchanged and skips it.
        migrateBitrateSetting("dvr.streaming_quality_internet", "1080", "streaming.quality.wifi.bitrate")
        migrateBitrateSetting("dvr.streaming_quality_cellular", "720@4", "streaming.quality.cellular.bitrate")
    }

    /**
     * Converts one old string quality choice into kbps under newKey and deletes oldKey. Example: a
     * stored "480@2" becomes 2000 at newKey. Any unrecognised string becomes 0, which
     * formatBitrate shows as "Original".
     */
    private fun migrateBitrateSetting(oldKey: String, oldDefault: String, newKey: String) {
        val oldValue = prefs.getString(oldKey, oldDefault)
        // An absent key also returns oldDefault, so nothing is written and newKey keeps its own
        // getter default. The local, wifi and cellular bitrate properties default to 0, 8000 and
        // 4000, which match "original", "1080" and "720@4".
        if (oldValue == oldDefault) return // user hasn't changed from default
        val newValue = when (oldValue) {
            "original" -> 0
            "1080" -> 8000
            "720@6" -> 6000
            "720@4" -> 4000
            "720@3" -> 3000
            "480@2" -> 2000
            "480" -> 1000
            "360" -> 700
            "240" -> 300
            else -> 0
        }
        // Writing and removing in one editor means that afterwards getString returns oldDefault,
        // so every later call returns early at the check above.
        prefs.edit().putInt(newKey, newValue).remove(oldKey).apply()
    }

    fun getString(key: String, defValue: String): String {
        return prefs.getString(key, defValue)!!
    }

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, def: Boolean): Boolean {
        return prefs.getBoolean(key, def)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getInt(key: String, def: Int): Int {
        return prefs.getInt(key, def)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getStringSet(key: String): Set<String> {
        // An absent key returns an empty set. The returned set belongs to SharedPreferences and
        // should not be changed in place; build a new set and pass it to putStringSet.
        return prefs.getStringSet(key, setOf())!!
    }

    fun putStringSet(key: String, value: Set<String>) {
        prefs.edit().putStringSet(key, value).apply()
    }

    /**
     * Arrays are stored as one comma-joined string, so elements must not contain commas. Example:
     * ["a,b"] saved by putStringArray reads back as ["a", "b"].
     */
    fun getStringArray(key: String): Array<String> {
        val value = prefs.getString(key, "")
        // An absent key and a stored "" both give an empty array; without this check, split would
        // return one empty element.
        if (value == "") {
            return emptyArray()
        }
        return value!!.split(",").toTypedArray()
    }

    /**
     * An empty array and an array holding one empty string both save as "", and both read back as
     * empty.
     */
    fun putStringArray(key: String, value: Array<String>) {
        prefs.edit().putString(key, value.joinToString(",")).apply()
    }

    /**
     * Reads when enabled is null; otherwise it saves enabled and returns it. Tabs named On Now,
     * Guide, Library, Recordings or Search default to enabled, and any other name defaults to
     * disabled.
     */
    fun tabEnabled(name: String, enabled: Boolean? = null): Boolean {
        val key = "app.tabs.$name"
        val defaultValue = name == "On Now" || name == "Guide" || name == "Library"
                || name == "Recordings" || name == "Search"
        if (enabled != null) {
            putBoolean(key, enabled)
            return enabled
        }
        return getBoolean(key, defaultValue)
    }

    /**
     * Uses the same read-or-write pattern as tabEnabled, keyed per device and channel. The key
     * uses the deviceId parameter, not the deviceId property below. Example: ("abc", "7.1") uses
     * key device.favorites.abc.7.1.
     */
    fun deviceFavorite(deviceId: String, channel: String, enabled: Boolean? = null): Boolean {
        val key = "device.favorites.$deviceId.$channel"
        if (enabled != null) {
            putBoolean(key, enabled)
            return enabled
        }
        return getBoolean(key, false)
    }

    /**
     * Mirrors deviceFavorite under the device.hidden prefix; a pair never written reads as false.
     */
    fun deviceHidden(deviceId: String, channel: String, enabled: Boolean? = null): Boolean {
        val key = "device.hidden.$deviceId.$channel"
        if (enabled != null) {
            putBoolean(key, enabled)
            return enabled
        }
        return getBoolean(key, false)
    }

    /**
     * Created on first read: an empty stored value means no ID exists yet, so a random UUID is
     * generated and saved, and later reads return that same string.
     */
    val deviceId: String
        get() {
            var value = getString("app.device_id", "")
            if (value == "") {
                value = UUID.randomUUID().toString()
                putString("app.device_id", value)
            }
            return value
        }

    /**
     * Written by the currentChannel setter with the channel being replaced; reads as "" when
     * nothing has been stored.
     */
    var lastChannel: String
        get() = getString("app.last_channel", "")
        set(value) {
            putString("app.last_channel", value)
        }

    // True when no last channel has been stored
    val hasLastChannel: Boolean
        get() = lastChannel == ""

    /**
     * Saved as a real string set, so element order is not kept, unlike tunerOrder, which is saved
     * as a comma-joined array and keeps its order.
     */
    var manualTuners: Set<String>
        get() = getStringSet("client.manual_tuners")
        set(value) {
            putStringSet("client.manual_tuners", value)
        }

    var tunerOrder: Array<String>
        get() = getStringArray("client.tuner_order")
        set(value) {
            putStringArray("client.tuner_order", value)
        }

    val isTunerSharing: Boolean
        get() = getBoolean("dvr.tuner_sharing", false)

    fun setTunerSharing(value: Boolean) {
        putBoolean("dvr.tuner_sharing", value)
    }

    var channelSurfFilter: String
        get() = getString("app.channel_surf_filter", "All")
        set(value) {
            putString("app.channel_surf_filter", value)
        }

    /**
     * Comma-joined like tunerOrder, so entries must not contain commas.
     */
    var favoritesOrder: Array<String>
        get() = getStringArray("client.favorites_order")
        set(value) {
            putStringArray("client.favorites_order", value)
        }

    var isAlwaysUseHls: Boolean
        get() = getBoolean("streaming.always_use_hls", false)
        set(value) {
            putBoolean("streaming.always_use_hls", value)
        }

    /**
     * The default is off when fireTvAfts is true, and on otherwise.
     */
    val isSurroundSound: Boolean
        get() = getBoolean("audio.surround_sound", !fireTvAfts)

    /**
     * Once written, the stored value replaces the fireTvAfts-based default in isSurroundSound.
     */
    fun setSurroundSound(value: Boolean) {
        putBoolean("audio.surround_sound", value)
    }

    var isEnhancedLibrary: Boolean
        get() = getBoolean("app.library.enhanced", false)
        set(value) {
            putBoolean("app.library.enhanced", value)
        }

    var isEnhancedGenre: Boolean
        get() = getBoolean("app.library.enhanced.genre", true)
        set(value) {
            putBoolean("app.library.enhanced.genre", value)
        }

    var isEnhancedFolder: Boolean
        get() = getBoolean("app.library.enhanced.folder", false)
        set(value) {
            putBoolean("app.library.enhanced.folder", value)
        }

    var isEnhancedDecade: Boolean
        get() = getBoolean("app.library.enhanced.decade", true)
        set(value) {
            putBoolean("app.library.enhanced.decade", value)
        }

    var isKidsSection: Boolean
        get() = getBoolean("app.library.kids_section", false)
        set(value) {
            putBoolean("app.library.kids_section", value)
        }

    /**
     * The default is "software" when fireTvAftmm is true, and "hardware"
     * otherwise.
     */
    val videoDecoder: String
        get() = getString("video.decoder", if (fireTvAftmm) "software" else "hardware")

    /**
     * Once written, the stored string replaces the fireTvAftmm-based default in videoDecoder.
     */
    fun setVideoDecoder(value: String) {
        putString("video.decoder", value)
    }

    val isGpuRenderer: Boolean
        get() = getBoolean("video.gpu_renderer", false)

    fun setGpuRenderer(value: Boolean) {
        putBoolean("video.gpu_renderer", value)
    }

    val isStretchToFit: Boolean
        get() = getBoolean("video.stretch_to_fit", false)

    fun setStretchToFit(value: Boolean) {
        putBoolean("video.stretch_to_fit", value)
    }

    /**
     * The sports and movies seek values use keys separate from remote.seek_back and
     * remote.seek_forward below, so each pair is read and changed on its own.
     */
    var sportsSeekBack: Int
        get() = getInt("remote.sports_seek_back", 7)
        set(value) {
            putInt("remote.sports_seek_back", value)
        }

    var sportsSeekForward: Int
        get() = getInt("remote.sports_seek_forward", 30)
        set(value) {
            putInt("remote.sports_seek_forward", value)
        }

    var moviesSeekBack: Int
        get() = getInt("remote.movies_seek_back", 15)
        set(value) {
            putInt("remote.movies_seek_back", value)
        }

    var moviesSeekForward: Int
        get() = getInt("remote.movies_seek_forward", 30)
        set(value) {
            putInt("remote.movies_seek_forward", value)
        }

    val isWarnedAboutTrash: Boolean
        get() = getBoolean("ux.hasbeenwarnedabouttrash", false)

    fun setWarnedAboutTrash(value: Boolean) {
        putBoolean("ux.hasbeenwarnedabouttrash", value)
    }

    // General
    var isKidsOnlyMode: Boolean
        get() = getBoolean("general.kidsonlymodeenabled", false)
        set(value) {
            putBoolean("general.kidsonlymodeenabled", value)
        }

    val isKioskMode: Boolean
        get() = getBoolean("general.kioskmodeenabled", false)

    fun setKioskMode(value: Boolean) {
        putBoolean("general.kioskmodeenabled", value)
    }

    var isShowGuideFilters: Boolean
        get() = getBoolean("general.showguidefilters", true)
        set(value) {
            putBoolean("general.showguidefilters", value)
        }

    var isShowOnNowFilter: Boolean
        get() = getBoolean("general.showonnowfilters", true)
        set(value) {
            putBoolean("general.showonnowfilters", value)
        }

    var isShowAllChannelsFilter: Boolean
        get() = getBoolean("general.showallchannelsfilter", true)
        set(value) {
            putBoolean("general.showallchannelsfilter", value)
        }

    var isShowFavoritesFilter: Boolean
        get() = getBoolean("general.showfavoritesfilter", true)
        set(value) {
            putBoolean("general.showfavoritesfilter", value)
        }

    var isShowHdFilter: Boolean
        get() = getBoolean("general.showhdchannelsfilter", true)
        set(value) {
            putBoolean("general.showhdchannelsfilter", value)
        }

    val isContinuousPlayback: Boolean
        get() = getBoolean("player.continuousplayback", false)

    fun setContinuousPlayback(value: Boolean) {
        putBoolean("player.continuousplayback", value)
    }

    val isCcEnabled: Boolean
        get() = getBoolean("cc.enabled", false)

    fun setCcEnabled(value: Boolean) {
        putBoolean("cc.enabled", value)
    }

    var isSignalNotification: Boolean
        get() = getBoolean("player.showsignalnotification", true)
        set(value) {
            putBoolean("player.showsignalnotification", value)
        }

    var isPlayToEnabled: Boolean
        get() = getBoolean("general.allowplayto", true)
        set(value) {
            putBoolean("general.allowplayto", value)
        }

    var isAllowAnalytics: Boolean
        get() = getBoolean("app.allow_analytics", true)
        set(value) {
            putBoolean("app.allow_analytics", value)
        }

    val isAutoplayWatchedEpisodes: Boolean
        get() = getBoolean("playback.autoplay.includewatchedepisodes", false)

    fun setAutoplayWatchedEpisodes(value: Boolean) {
        putBoolean("playback.autoplay.includewatchedepisodes", value)
    }

    val isAutoplayWatchedKidsEpisodes: Boolean
        get() = getBoolean("playback.autoplay.includewatchedkidsepisodes", true)

    fun setAutoplayWatchedKidsEpisodes(value: Boolean) {
        putBoolean("playback.autoplay.includewatchedkidsepisodes", value)
    }

    var isShuffleWatchedEpisodes: Boolean
        get() = getBoolean("playback.shuffle.includewatchedepisodes", false)
        set(value) {
            putBoolean("playback.shuffle.includewatchedepisodes", value)
        }

    var isShuffleWatchedKidsEpisodes: Boolean
        get() = getBoolean("playback.shuffle.includewatchedkidsepisodes", true)
        set(value) {
            putBoolean("playback.shuffle.includewatchedkidsepisodes", value)
        }

    /**
     * Maps deletionPolicy to a yes or no for one recording. "none" blocks all, "dvr" allows only
     * non-imported recordings, "imports" allows only imported ones, and "all" or any unknown value
     * allows all. Example: policy "dvr" with an imported recording returns false.
     */
    fun isRecordingAllowed(recording: Recording): Boolean {
        val deletionPolicy = deletionPolicy
        when (deletionPolicy) {
            "none" -> return false
            "dvr" -> return !recording.isImported
            "imports" -> return recording.isImported
            else -> return true
        }
    }

    /**
     * Applies the same policy as isRecordingAllowed, but decides for the whole group from its
     * first recording only, so a group that mixes imported and DVR items follows its first item.
     */
    fun isGroupAllowed(group: Group): Boolean {
        // An empty group returns false whatever the policy, even "all".
        val recording = group.recordings.getOrNull(0) ?: return false

        val deletionPolicy = deletionPolicy
        when (deletionPolicy) {
            "none" -> return false
            "dvr" -> return recording.isImported.not()
            "imports" -> return recording.isImported
            else -> return true
        }
    }

    /**
     * Stored comma-joined through putStringArray, so a name containing a comma splits into several
     * entries on read, and an empty list reads back as empty.
     */
    var serverChannelCollections: List<String>
        get() = getStringArray("serverside.channelcollections").toList()
        set(value) {
            putStringArray(
                key = "serverside.channelcollections",
                value = value.toTypedArray()
            )
        }

    var lineupMergeMode: String
        get() = getString("app.lineup_merge_mode", "number")
        set(value) {
            putString("app.lineup_merge_mode", value)
        }

    /**
     * Any stored mode other than "guide", unknown ones included, shows as By Channel Number.
     */
    fun getLineupMergeModeLabel(): String {
        val mergeMode = lineupMergeMode
        return if (mergeMode == "guide") "By Guide Data" else "By Channel Number"
    }

    /**
     * Inverse of getLineupMergeModeLabel; any unrecognised label saves "number".
     */
    fun setLineupMergeModeLabel(label: String) {
        val mergeMode: String = if (label == "By Guide Data") {
            "guide"
        } else {
            "number"
        }
        lineupMergeMode = mergeMode
    }

    /**
     * The empty-string default shows as "Default" in getLineupOrderLabel.
     */
    var lineupOrder: String
        get() = getString("app.lineup_order", "")
        set(value) {
            putString("app.lineup_order", value)
        }

    fun getLineupOrderLabel(): String {
        val order = lineupOrder
        val label: String
        when (order) {
            "name" -> label = "Channel Name"
            "number" -> label = "Channel Number"
            else -> label = "Default"
        }
        return label
    }

    /**
     * Labels other than the two channel labels store "", which restores the default order.
     */
    fun setLineupOrderLabel(label: String) {
        val order: String = when (label) {
            "Channel Name" -> "name"
            "Channel Number" -> "number"
            else -> ""
        }
        lineupOrder = order
    }

    /**
     * Holds one of the codes "all", "live" or "recordings", or "" for off; player_auto_pip_label
     * converts these to and from menu text.
     */
    var player_auto_pip: String
        get() = getString("player.auto_pip", "")
        set(value) {
            putString("player.auto_pip", value)
        }

    var startupSection: String
        get() = getString("general.startupsection.section", "Default")
        set(value) {
            putString("general.startupsection.section", value)
        }

    var modeSwitchStyle: String
        get() = getString("app.mode_switch_style", "off")
        set(value) {
            putString("app.mode_switch_style", value)
        }

    /**
     * Measured in hours, as getContinueWatchingLabel shows: 48 is "2 Days" and 168 is "7 Days".
     */
    var continueWatchingDuration: Int
        get() = getInt("app.library.continue_watching_duration", 36)
        set(value) {
            putInt("app.library.continue_watching_duration", value)
        }

    /**
     * Only the eight listed hour counts have names; any other stored number, such as 72 or 100000,
     * shows as "Forever".
     */
    fun getContinueWatchingLabel(): String {
        when (continueWatchingDuration) {
            3 -> return "3 Hours"
            6 -> return "6 Hours"
            12 -> return "12 Hours"
            24 -> return "24 Hours"
            36 -> return "36 Hours"
            48 -> return "2 Days"
            120 -> return "5 Days"
            168 -> return "7 Days"
            else -> return "Forever"
        }
    }

    fun setContinueWatchingLabel(label: String) {
        val duration: Int = when (label) {
            "3 Hours" -> {
                3
            }
            "6 Hours" -> {
                6
            }
            "12 Hours" -> {
                12
            }
            "24 Hours" -> {
                24
            }
            "36 Hours" -> {
                36
            }
            "2 Days" -> {
                48
            }
            "5 Days" -> {
                120
            }
            "7 Days" -> {
                168
            }
            else -> {
                // Unknown labels, "Forever" included, store 100000, which getContinueWatchingLabel
                // maps back to "Forever".
                100000
            }
        }
        continueWatchingDuration = duration
    }

    var localUrl: String
        get() = getString("dvr.local_url", "")
        set(value) {
            putString("dvr.local_url", value)
        }

    var remoteUrl: String
        get() = getString("dvr.remote_url", "")
        set(value) {
            putString("dvr.remote_url", value)
        }

    var manualUrl: String
        get() = getString("dvr.manual_url", "")
        set(value) {
            putString("dvr.manual_url", value)
        }

    /**
     * Uses the title from bitrateOptions when one matches. Otherwise 0 prints Original, values
     * above 1000 print whole megabits using integer division, and the rest print kbps. Examples:
     * 2500 gives "2Mbps", 1500 gives "1Mbps" and 500 gives "500Kbps".
     */
    fun formatBitrate(bitrate: Int): String {
        val option = bitrateOptions.find { it.bitrate == bitrate }
        return option?.title ?: if (bitrate == 0) "Original" else if (bitrate > 1000) "${bitrate / 1000}Mbps" else "${bitrate}Kbps"
    }

    /**
     * Menu choices in kbps, with 0 meaning Original. These are the same values
     * migrateBitrateSetting produces, so every migrated setting finds a titled option.
     */
    val bitrateOptions: Array<BitrateOption> = arrayOf(
        BitrateOption("Original", 0),
        BitrateOption("8Mbps", 8000),
        BitrateOption("6Mbps", 6000),
        BitrateOption("4Mbps", 4000),
        BitrateOption("3Mbps", 3000),
        BitrateOption("2Mbps", 2000),
        BitrateOption("1Mbps", 1000),
        BitrateOption("700Kbps", 700),
        BitrateOption("300Kbps", 300)
    )

    var localBitrate: Int
        get() = getInt("streaming.quality.local.bitrate", 0)
        set(value) {
            putInt("streaming.quality.local.bitrate", value)
        }

    var wifiBitrate: Int
        get() = getInt("streaming.quality.wifi.bitrate", 8000)
        set(value) {
            putInt("streaming.quality.wifi.bitrate", value)
        }

    var cellularBitrate: Int
        get() = getInt("streaming.quality.cellular.bitrate", 4000)
        set(value) {
            putInt("streaming.quality.cellular.bitrate", value)
        }

    /**
     * Picks one of the three stored bitrates on each read. It uses cellular only when
     * ChannelsApp.isCellular() is true and the server is remote, wifi for a remote server
     * otherwise, and local in every other case. Example: cellular with a local server returns
     * localBitrate.
     */
    val streamingBitrate: Int
        get() {
            val isCellular = ChannelsApp.isCellular()
            // The comparison with true turns a null server into false, so when no server has been
            // discovered the read falls through to localBitrate.
            if (isCellular && DvrDiscovery.server?.isRemoteServer == true) {
                return cellularBitrate
            }
            return if (DvrDiscovery.server?.isRemoteServer == true) wifiBitrate
                   else localBitrate
        }

    // Resume prompt
    var resumeStyle: String
        get() = getString("player.resumestyle", "prompt")
        set(value) {
            putString("player.resumestyle", value)
        }

    /**
     * Only "auto" reads as Automatically; "prompt" and any other stored style read as Ask. The
     * setter stores "prompt" for every label except Automatically.
     */
    var resumeLabel: String
        get() = if (resumeStyle == "auto") "Automatically" else "Ask"
        set(label) {
            resumeStyle = if (label == "Automatically") "auto" else "prompt"
        }

    // Comm-skip prompt
    var commSkipStyle: String
        get() = getString("dvr.comm_skip_style", if (getBoolean("dvr.auto_comm_skip", false)) "auto" else "button")
        set(value) {
            // Until this key is first written, the getter derives its default from the older
            // boolean dvr.auto_comm_skip: true gives "auto", and false or absent gives "button".
            putString("dvr.comm_skip_style", value)
        }

    /**
     * A three-way mapping with catch-alls: an unknown stored style shows as Manually, and an
     * unknown label saves "manual", so Manually round-trips.
     */
    var commSkipLabel: String
        get() = when (commSkipStyle) {
            "auto" -> "Automatically"
            "button" -> "Skip Button"
            else -> "Manually"
        }
        set(label) {
            commSkipStyle = when (label) {
                "Automatically" -> "auto"
                "Skip Button" -> "button"
                else -> "manual"
            }
        }

    // Startup Section
    var startupLaunchType: String
        get() = getString("general.startupsection.launchtype", "app_launch")
        set(value) {
            // Defaults to "app_launch"; the startupLaunchLabel setter saves any other value
            // unchanged.
            putString("general.startupsection.launchtype", value)
        }

    var startupChannel: String
        get() = getString("general.startupsection.channel", "Default")
        set(value) {
            putString("general.startupsection.channel", value)
        }

    /**
     * With no stored filter, the default follows hasLastChannel: "All" when lastChannel is empty,
     * otherwise "Favorites".
     */
    var quickGuideFilter: String
        get() = getString("app.quick_guide_filter", if (hasLastChannel) "All" else "Favorites")
        set(value) {
            putString("app.quick_guide_filter", value)
        }

    var currentChannel: String
        get() = getString("app.current_channel", "")
        set(value) {
            // Only a real change is recorded, and the previous value moves to lastChannel first.
            // Example: current "5", set "7" gives last "5" and current "7"; setting "7" again
            // leaves last at "5".
            if (currentChannel != value) {
                // This must read currentChannel before the putString below; in the other order,
                // lastChannel would receive the new value.
                lastChannel = currentChannel
                putString("app.current_channel", value)
            }
        }

    var lastTab: String
        get() = getString("app.last_tab", "")
        set(value) {
            putString("app.last_tab", value)
        }

    fun setLastTabSettings(value: String) {
        putString("app.last_tab_settings", value)
    }

    var lastShownWhatsNew: String
        get() = getString("ux.lastshownwhatsnew", "")
        set(value) {
            putString("ux.lastshownwhatsnew", value)
        }

    var airingOrder: String
        get() = getString("app.library.airing_order", "newest")
        set(value) {
            putString("app.library.airing_order", value)
        }

    /**
     * Any airing order other than "oldest" shows as Newest First, and setAiringOrderLabel stores
     * "newest" for any label except Oldest First.
     */
    fun getAiringOrderLabel(): String {
        return if (airingOrder == "oldest") {
            "Oldest First"
        } else {
            "Newest First"
        }
    }

    fun setAiringOrderLabel(label: String) {
        val order: String = if (label == "Oldest First") {
            "oldest"
        } else {
            "newest"
        }
        airingOrder = order
    }

    var moreSort: String
        get() = getString("dvr.more.sort", "")
        set(value) {
            putString("dvr.more.sort", value)
        }

    var moreMoviesSort: String
        get() = getString("dvr.more-movies.sort", "")
        set(value) {
            putString("dvr.more-movies.sort", value)
        }

    /**
     * The two known types map to fixed labels; for any other stored type, the getter returns the
     * current quickGuideFilter value, not the stored type.
     */
    var startupLaunchLabel: String
        get() {
            return when (startupLaunchType) {
                "app_launch" -> "App Launch"
                "app_launch_resume" -> "App Launch & Resume"
                else -> quickGuideFilter
            }
        }
        set(value) {
            // Unknown labels are saved unchanged as the launch type.
            val type = when (value) {
                "App Launch" -> "app_launch"
                "App Launch & Resume" -> "app_launch_resume"
                else -> value
            }
            startupLaunchType = type
        }

    /**
     * An empty or unknown stored code shows as Off, and the setter stores "" for Off or any
     * unknown label.
     */
    var player_auto_pip_label: String
        get() {
            return when (player_auto_pip) {
                "all" -> "Everything"
                "live" -> "Live TV"
                "recordings" -> "Recordings"
                else -> "Off"
            }
        }
        set(value) {
            player_auto_pip = when (value) {
                "Everything" -> "all"
                "Live TV" -> "live"
                "Recordings" -> "recordings"
                else -> ""
            }
        }

    /**
     * Holds "all", "none", "dvr" or "imports", which isRecordingAllowed and isGroupAllowed check;
     * the allow_deletion migration in initPreferences writes "none" here.
     */
    var deletionPolicy: String
        get() = getString("library.allowdeletionforsourcetype", "all")
        set(value) {
            putString("library.allowdeletionforsourcetype", value)
        }

    /**
     * Unknown stored policies show as Everything, matching isRecordingAllowed, which also allows
     * all recordings for them.
     */
    fun getDeletionPolicyLabel(): String {
        return when (deletionPolicy) {
            "none" -> "Nothing"
            "imports" -> "Just Imported Content"
            "dvr" -> "Just DVR Recordings"
            else -> "Everything"
        }
    }

    /**
     * Unknown labels save "all".
     */
    fun setDeletionPolicyLabel(label: String) {
        val policy = when (label) {
            "Nothing" -> "none"
            "Just DVR Recordings" -> "dvr"
            "Just Imported Content" -> "imports"
            else -> "all"
        }
        deletionPolicy = policy
    }

    /**
     * Four filter codes get display names. Any other value passes through unchanged in both
     * directions, so a filter saved under its own name round-trips.
     */
    var quickGuideFilterLabel: String
        get() {
            val filter = quickGuideFilter
            val label: String
            when (filter) {
                "All" -> label = "All Channels"
                "Current Collection" -> label = "Current Collection"
                "Favorites" -> label = "Favorite Channels"
                "HD" -> label = "HD Channels"
                else -> label = quickGuideFilter
            }
            return label
        }
        set(label) {
            val filter: String
            when (label) {
                "All Channels" -> filter = "All"
                "Current Collection" -> filter = "Current Collection"
                "Favorite Channels" -> filter = "Favorites"
                "HD Channels" -> filter = "HD"
                else -> filter = label
            }
            quickGuideFilter = filter
        }

    /**
     * Uses the same mapping as quickGuideFilterLabel, applied to channelSurfFilter, whose default
     * is "All".
     */
    fun getChannelSurfFilterLabel(): String {
        val filter = channelSurfFilter
        val label: String
        when (filter) {
            "All" -> label = "All Channels"
            "Current Collection" -> label = "Current Collection"
            "Favorites" -> label = "Favorite Channels"
            "HD" -> label = "HD Channels"
            else -> label = channelSurfFilter
        }
        return label
    }

    fun setChannelSurfFilterLabel(label: String) {
        val filter:String
        when (label) {
            "All Channels" -> filter = "All"
            "Current Collection" -> filter = "Current Collection"
            "Favorite Channels" -> filter = "Favorites"
            "HD Channels" -> filter = "HD"
            else -> filter = label
        }
        channelSurfFilter = filter
    }

    /**
     * Each of the four F-key shortcuts stores a free-form name with its own default: Library, Live
     * TV, Guide and On Now.
     */
    fun getRemoteShortcutF1(): String {
        return getString("remote.shortcut.f1", "Library")
    }

    fun setRemoteShortcutF1(shortcutName: String) {
        putString("remote.shortcut.f1", shortcutName)
    }

    fun getRemoteShortcutF2(): String {
        return getString("remote.shortcut.f2", "Live TV")
    }

    fun setRemoteShortcutF2(shortcutName: String) {
        putString("remote.shortcut.f2", shortcutName)
    }

    fun getRemoteShortcutF3(): String {
        return getString("remote.shortcut.f3", "Guide")
    }

    fun setRemoteShortcutF3(shortcutName: String) {
        putString("remote.shortcut.f3", shortcutName)
    }

    fun getRemoteShortcutF4(): String {
        return getString("remote.shortcut.f4", "On Now")
    }

    fun setRemoteShortcutF4(shortcutName: String) {
        putString("remote.shortcut.f4", shortcutName)
    }

    fun getRemoteSeekBack(): Int {
        return getInt("remote.seek_back", 15)
    }

    fun setRemoteSeekBack(seekBack: Int) {
        putInt("remote.seek_back", seekBack)
    }

    fun getRemoteSeekForward(): Int {
        return getInt("remote.seek_forward", 30)
    }

    fun setRemoteSeekForward(seekForward: Int) {
        putInt("remote.seek_forward", seekForward)
    }

    var legacyHdhr: Boolean
        get() = getBoolean("streaming.legacy_hdhr", false)
        set(legacyHdhr) = putBoolean("streaming.legacy_hdhr", legacyHdhr)

}
