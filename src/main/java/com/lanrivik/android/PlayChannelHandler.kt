/*
 * Receives the resolved startup state for a channel request. A Channel state launches
 * playChannelCoroutine in MainActivity's lifecycle scope. Default passes the stored intent and
 * code to the callback.
 */
package com.lanrivik.android

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.lanrivik.android.ui.StartUpSettings.Either
import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.ui.StartUpSettings.Either.Default
import com.lanrivik.android.util.TvAppInfo
import kotlinx.coroutines.launch

class PlayChannelHandler(
    val activity: MainActivity,
    val callback: (intent: Intent, serverCode: Int) -> Unit,
    val intent: Intent,
    val code: Int,
    val channel: String,
): (Either<TvAppInfo>) -> Unit {
    override fun invoke(channelState: Either<TvAppInfo>) {
        when (channelState) {
            is Channel -> {
                // lifecycleScope cancels this request if MainActivity is destroyed.
                activity.lifecycleScope.launch {
                    channelState.playChannelCoroutine( channel )
                }
            }
            Default -> {
                callback(intent, code)
            }
        }
    }
}
