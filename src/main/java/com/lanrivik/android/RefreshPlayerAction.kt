/*
 * Callable action that asks the player activity to refresh playback.
 */
package com.lanrivik.android

class RefreshPlayerAction(private val playerActivity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        playerActivity.refreshPlayback()
    }
}
