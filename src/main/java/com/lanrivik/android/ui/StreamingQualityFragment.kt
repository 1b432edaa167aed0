/*
 * Settings list with three bitrate pickers: home, Wi-Fi and cellular. Each picker maps the chosen
 * title back to a numeric bitrate stored in AppSettings. Each checkedState marks the picker that
 * applies right now: home for a local server, Wi-Fi for a remote server off cellular, and cellular
 * for a remote server on cellular. With no server, none is checked.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.SettingsItemBinder
import com.lanrivik.android.dvr.DvrDiscovery
import com.lanrivik.android.util.AppSettings

class StreamingQualityFragment : SettingsListFragment("Streaming Quality") {
	/**
	 * A null server counts as remote here, so the home option is unchecked when no server is
	 * known.
	 */
	private val homeOption = SettingsItemBinder.StringListOption(
		title = "Home Streaming",
		subtitle = "Choose the video quality to use when at home.",
		options = AppSettings.bitrateOptions.map { option ->
			option.title
		}.toTypedArray(),
		valueText = {
			AppSettings.formatBitrate(AppSettings.localBitrate)
		},
		checkedState = {
			if (DvrDiscovery.server?.isRemoteServer ?: true) false
			else true
		},
		settingKey = "streaming.quality.local.bitrate"
	) { value ->
		var bitrate = 0
		// This is a linear scan over the titles. With no match, bitrate stays 0; with duplicate
		// titles, the last match wins.
		AppSettings.bitrateOptions.forEach { option ->
			if (option.title == value) {
				bitrate = option.bitrate
			}
		}

		AppSettings.localBitrate = bitrate
	}

	private val wifiOption = SettingsItemBinder.StringListOption(
		title = "Internet Streaming",
		subtitle = "Choose the video quality to use when away from home, but on Wi-Fi.",
		options = AppSettings.bitrateOptions.map { option ->
			option.title
		}.toTypedArray(),
		valueText = {
			AppSettings.formatBitrate(AppSettings.wifiBitrate)
		},
		checkedState = {
			if (DvrDiscovery.server?.isRemoteServer ?: false) {
				// Reached only for a remote server, and then only off cellular, which marks this
				// option.
				if (ChannelsApp.isCellular()) {
					false
				} else {
					true
				}
			} else false
		},
		settingKey = "streaming.quality.wifi.bitrate"
	) { value ->
		var bitrate = 8000
		// An unmatched title leaves the default of 8000.
		AppSettings.bitrateOptions.forEach { option ->
			if (option.title == value) {
				bitrate = option.bitrate
			}
		}

		AppSettings.wifiBitrate = bitrate
	}

	private val cellularOption = SettingsItemBinder.StringListOption(
		title = "Cellular Streaming",
		subtitle = "Choose the video quality to use when on a cellular network.",
		options = AppSettings.bitrateOptions.map { option ->
			option.title
		}.toTypedArray(),
		valueText = {
			AppSettings.formatBitrate(AppSettings.cellularBitrate)
		},
		checkedState = {
			if (DvrDiscovery.server?.isRemoteServer ?: false) {
				if (ChannelsApp.isCellular()) {
					true
				} else {
					false
				}
			} else false
		},
		settingKey = "streaming.quality.cellular.bitrate"
	) { value ->
		var bitrate = 4000
		// An unmatched title leaves the default of 4000.
		AppSettings.bitrateOptions.forEach { option ->
			if (option.title == value) {
				bitrate = option.bitrate
			}
		}

		AppSettings.cellularBitrate = bitrate
	}

	override fun refreshAdapter() {
		setItems(mutableListOf<SettingsItemBinder.SettingItem>().apply {
			add(homeOption)
			add(wifiOption)

			// For example, a TV off cellular lists only the home and Wi-Fi options. A phone always
			// lists all three.
			if (!ChannelsApp.isTv() || ChannelsApp.isCellular()) {
				add(cellularOption)
			}
		})
		// Items are set before the base refresh so it works with the new list.
		super.refreshAdapter()
	}
}
