/*
 * Builds the video and playback settings list from fixed item definitions. Each item reads its
 * current value from AppSettings and writes changes back through it, except refresh rate, which
 * applies through DisplayModeManager. Every refresh rebuilds the list from device and server
 * checks, so items appear or disappear as those flags change. Stretch to fit is the only item that
 * is always included.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.util.AppSettings
import com.lanrivik.android.util.DisplayModeManager
import com.lanrivik.android.util.fireTvAftmm
import com.lanrivik.android.util.fireTvOrAsus
import com.lanrivik.android.util.modernTv
import com.lanrivik.android.util.phoneOnly

class VideoSettingsFragment : SettingsListFragment("Advanced") {
    private val stretchVideoItem = SettingsItemBinder.ToggleOption(
        "Stretch Video To Fit",
        currentValue = { AppSettings.isStretchToFit },
        onChange = { on -> AppSettings.setStretchToFit(on) },
    )

    private val surroundSoundItem = SettingsItemBinder.ToggleOption(
        "Surround Sound",
        currentValue = { AppSettings.isSurroundSound },
        onChange = { on -> AppSettings.setSurroundSound(on) },
    )

    /**
     * Maps the boolean setting to On or Off text and back. Any choice other than On turns sharing
     * off.
     */
    private val tunerSharingItem = SettingsItemBinder.StringListOption(
        "Tuner Sharing",
        subtitle = "When tuner sharing is enabled, multiple devices watching the same channel will only utilize a single tuner. To use this feature, a wired connection on your Channels DVR computer is recommended.",
        options = arrayOf("On", "Off"),
        valueText = { if (AppSettings.isTunerSharing) "On" else "Off" },
        onChange = { selected -> AppSettings.setTunerSharing(selected == "On") },
        settingKey = "dvr.tuner-sharing",
    )

    /**
     * Values are stored with a lowercase first letter and shown capitalized, so choosing Hybrid
     * saves hybrid. When fireTvAftmm is true, Hybrid is not offered. The options are fixed when
     * the item is built, while the current value is read each time it is shown.
     */
    private val videoDecoderItem = SettingsItemBinder.StringListOption(
        "Video Decoder",
        subtitle = "Pick a strategy for decoding and rendering video.",
        options = if (fireTvAftmm) arrayOf("Hardware", "Software") else arrayOf("Hardware", "Hybrid", "Software"),
        valueText = { AppSettings.videoDecoder.capitalize() },
        onChange = { selected -> AppSettings.setVideoDecoder(selected.decapitalize()) },
    )

    private val deinterlacingItem = SettingsItemBinder.ToggleOption(
        "Deinterlacing",
        currentValue = { AppSettings.isGpuRenderer },
        onChange = { on -> AppSettings.setGpuRenderer(on) },
    )

    /**
     * Translates between display labels and the stored mode strings applaunch, videoplayer and
     * off. Any other stored value shows as Off.
     */
    private val refreshRateItem = SettingsItemBinder.StringListOption(
        "Refresh Rate Matching",
        subtitle = "TV broadcast in your region is always 50hz. Channels will automatically switch your television to 50hz for you. Choose when Channels should switch modes.",
        options = arrayOf("Off", "On App Launch", "When Playing Video"),
        valueText = {
            val style = AppSettings.modeSwitchStyle
            if (style == "applaunch") "On App Launch" else if (style == "videoplayer") "When Playing Video" else "Off"
        },
        onChange = { selected ->
            DisplayModeManager.setDisplayMode(
                ChannelsApp.mainActivity,
                if (selected == "On App Launch") "applaunch" else if (selected == "When Playing Video") "videoplayer" else "off",
            )
        },
    )

    /**
     * The order of the adds sets the on-screen order, and each optional item is added only when
     * its flag holds.
     */
    override fun refreshAdapter() {
        val items = ArrayList<SettingsItemBinder.SettingItem>()

        items.add(stretchVideoItem)

        if (phoneOnly) {
            items.add(surroundSoundItem)
        }

        if (modernTv) {
            items.add(videoDecoderItem)
        }

        if (fireTvOrAsus) {
            items.add(deinterlacingItem)
        }

        if (DisplayModeManager.isHighRateEnabled) {
            items.add(refreshRateItem)
        }

        if (isDvrAvailable) {
            items.add(tunerSharingItem)
        }

        setItems(items)
        super.refreshAdapter()
    }
}
