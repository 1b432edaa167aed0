package io.mpv

/**
 * MpvPlayer's playback state, which its listener receives as (previous, new).
 */
enum class PlayerState {
    STOPPED, LOADING, LOADED, PLAYING, PAUSED, BUFFERING, ERROR,
    SEEKING_BACK, SEEKING_FORWARD, REWINDING, FAST_FORWARDING, SKIP_BACK, SKIP_FORWARD, AUTO_COMMERCIAL_SKIPPING
}
