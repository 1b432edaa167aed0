/*
 * Acts on a row picked in the audio track list: the row already marked selected sends 0 to
 * MpvPlayer, and any other row sends its own id.
 */
package com.lanrivik.android

import io.mpv.MpvPlayer

internal class AudioTrackPicker(
    private val provider: PlaybackSettingsFragment.AudioTrackAdapter,
    private val activity: PlayerActivity
): (Int, String) -> Unit {
    override fun invoke(which: Int, text: String) {
        if( provider.tracks[which]["selected"] == true )
            MpvPlayer.setAudioTrack(0)
        else {
            // The cast fails with an exception if "id" is missing or not a Long.
            val track = provider.tracks[which]["id"] as Long
            MpvPlayer.setAudioTrack(track)
        }
        activity.seekTo(PlayerActivity.statsRefreshDelay, true)
    }
}
