/*
 * Callable action that clears the player's channel list, resets its position to the start value
 * and retunes, all in that order.
 */
package com.lanrivik.android

import com.lanrivik.android.PlayerActivity.Companion.startPosition

class ClearChannelAction(private val playerActivity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        // Nothing happens when there is no current entry, channel or channel number.
        playerActivity.currentGuideEntry?.channel?.number?.let {
            playerActivity.channels = null
            playerActivity.position = startPosition()
            playerActivity.tuneChannel()
        }
    }
}
