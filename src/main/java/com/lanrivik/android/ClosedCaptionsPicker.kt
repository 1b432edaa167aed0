/*
 * Applies a closed caption choice by giving the player either 0 or the row's track id, and saves
 * the CC setting to match.
 */
package com.lanrivik.android

import com.lanrivik.android.util.AppSettings
import io.mpv.MpvPlayer

internal class ClosedCaptionsPicker(
    private val provider: PlaybackSettingsFragment.SubtitleTrackAdapter,
    private val activity: PlayerActivity
): (Int, String) -> Unit {
    override fun invoke(which: Int, text: String) {
        // Choosing the row that is already selected turns captions off, so the setting is saved as
        // disabled.
        if( provider.tracks[which]["selected"] == true ) {
            MpvPlayer.setSubtitleTrack(0)
            AppSettings.setCcEnabled(false)
        }
        else {
            val track = provider.tracks[which]["id"] as Long
            MpvPlayer.setSubtitleTrack(track)
            AppSettings.setCcEnabled(true)

        }
        activity.seekTo(PlayerActivity.statsRefreshDelay, true)
    }
}
