/*
 * Suspends while the TvAppInfo inside a Channel state requests the named channel.
 * PlayChannelHandler launches it only after matching Channel.
 */
package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings.Either
import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.util.TvAppInfo
import com.lanrivik.android.util.requestChannel

suspend fun Either<TvAppInfo>.playChannelCoroutine(
    channel: String
) {
    // Throws ClassCastException unless called on a Channel.
    (this as Channel).value.requestChannel(channel)
}
