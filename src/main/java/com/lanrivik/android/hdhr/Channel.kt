/*
 * Holds one tuner channel decoded by Moshi, where integer fields such as HD, DRM and favorite mean
 * true when they are 1. The user's favorite or hidden choice is not stored on the object: state
 * and setState read and write it in ChannelStateStore under the device's ID and its channel key,
 * so both need device to be set first. computeState instead derives a flag from the decoded
 * fields, and equality rests only on guide number, tuner call sign and device.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.ChannelFlag
import com.lanrivik.android.ChannelStateStore
import com.lanrivik.android.dvr.GuideChannel
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Channel(
    @Json(name = "ID") val id: String? = null,
    @Json(name = "GuideNumber") val guideNumber: String,
    @Json(name = "GuideName") val guideName: String? = null,
    @Json(name = "TunerCallSign") val tunerCallSign: String = guideName ?: "Unknown",
    @Json(name = "GuideCallSign") var guideCallSign: String? = null,
    @Json(name = "Station") val stationId: String? = null,
    @Json(name = "Modulation") val modulation: String?,
    @Json(name = "Frequency") val frequency: Long?,
    @Json(name = "ProgramNumber") val programNumber: Long?,
    @Json(name = "TransportStreamID") val transportStreamId: Long?,
    @Json(name = "OriginalNetworkID") val originalNetworkId: Long?,

    @Json(name = "HD") val hd: Int = 0,
    @Json(name = "Favorite") var favorite: Int = 0,
    @Json(name = "Subscribed") var subscribed: Int?,
    @Json(name = "Hidden") var hidden: Int = 0,
    @Json(name = "Enabled") var enabled: Int?,
    @Json(name = "DRM") var drm: Int?,
    @Json(name = "VideoCodec") val videoCodec: String?,
    @Json(name = "AudioCodec") val audioCodec: String?,
    @Json(name = "Logo") val logo: String? = null,
    @Json(name = "Art") val art: String? = null,
    @Json(name = "Title") val title: String? = null,
    @Json(name = "Description") val description: String? = null,
    var image: String? = null,
    var affiliate: String? = null,
    var device: Device? = null
) {
    val key: String
        get() {
            // Without an ID the guide number serves as the key, e.g. null id and "5.1" gives
            // "5.1".
            return id ?: guideNumber
        }

    val isHidden: Boolean
        get() {
            return state == ChannelFlag.HIDDEN
        }

    val isFavorite: Boolean
        get() {
            return state == ChannelFlag.FAVORITE
        }

    val state: ChannelFlag
        get() {
            // With no device attached the state is always NONE, and setState writes nothing.
            return device?.let {
                ChannelStateStore.instance.getChannelState(it.deviceID, it.channelKey(this))
            } ?: ChannelFlag.NONE
        }

    val isHd: Boolean
        get() {
            return hd == 1
        }

    val isVirtual: Boolean
        get() {
            return id?.startsWith("virtual-") == true
        }

    val isDrmEnabled: Boolean
        get() {
            return drm == 1
        }

    val hasNoSubscription: Boolean
        get() {
            return subscribed == null
        }

    fun matchesGuideChannel(other: GuideChannel): Boolean {
        // There are three ways to match: number plus tuner call sign, or a non-blank guide call
        // sign or station together with the same HD flag; blank values never match through the
        // last two.
        return (guideNumber == other.number && tunerCallSign == other.tunerCallSign) ||
            (guideCallSign?.isNotBlank() == true && guideCallSign == other.name && isHd == other.hd) ||
            (stationId?.isNotBlank() == true && stationId == other.station && isHd == other.hd)
    }

    fun setState(state: ChannelFlag) {
        device?.let {
            ChannelStateStore.instance.setChannelState(it.deviceID, it.channelKey(this), state)
        }
    }

    fun toggleState(channelState: ChannelFlag) {
        // Toggling the current flag clears it, while another flag replaces it, e.g. FAVORITE
        // toggled with HIDDEN becomes HIDDEN.
        if (state == channelState) {
            setState(ChannelFlag.NONE)
        } else {
            setState(channelState)
        }
    }

    fun computeState(): ChannelFlag {
        // Favorite takes precedence, so favorite=1 with hidden=1 gives FAVORITE; any non-null
        // enabled value gives HIDDEN.
        return if (favorite == 1) {
            ChannelFlag.FAVORITE
        } else if (enabled != null || hidden == 1) {
            ChannelFlag.HIDDEN
        } else ChannelFlag.NONE
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Two channels with the same guide number, call sign and device are equal even if their
        // ids or flags differ; hashCode uses the same three fields.
        if (javaClass != other?.javaClass) return false

        other as Channel

        if (guideNumber != other.guideNumber) return false
        if (tunerCallSign != other.tunerCallSign) return false
        if (device != other.device) return false

        return true
    }

    override fun hashCode(): Int {
        var result = guideNumber.hashCode()
        result = 31 * result + tunerCallSign.hashCode()
        result = 31 * result + (device?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // This returns Object's identity string, not the data-class field listing.
        return super.toString()
    }
}
