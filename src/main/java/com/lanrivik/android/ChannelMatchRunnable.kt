/*
 * Retunes the activity only if its current guide entry is still on this entry's channel.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.GuideEntry

class ChannelMatchRunnable(
    val guideEntry: GuideEntry,
    val activity: PlayerActivity
): Runnable {
    override fun run() {
        if (guideEntry.channel == activity.currentGuideEntry?.channel) {
            activity.tuneChannel()
        }
    }
}
