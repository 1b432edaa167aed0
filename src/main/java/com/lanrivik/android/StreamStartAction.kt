/*
 * A deferred action that, when invoked, starts the activity's streamer on a new HLSStreamer for
 * the stored URL.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.HLSStreamer

internal class StreamStartAction(
    private val activity: PlayerActivity,
    private val url: String
): () -> Unit {
    override fun invoke() {
        activity.startStreamer(HLSStreamer(
            url
        ))
    }
}
