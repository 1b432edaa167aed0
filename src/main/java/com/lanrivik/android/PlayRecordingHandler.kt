/*
 * Receives the resolved startup state for a recording request. A Channel state launches
 * playRecordingCoroutine in MainActivity's lifecycle scope. Default sends the intent either to a
 * player in picture-in-picture or back through the callback.
 */
package com.lanrivik.android

import android.content.Intent
import android.os.Build
import androidx.lifecycle.lifecycleScope
import com.lanrivik.android.ui.StartUpSettings.Either
import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.ui.StartUpSettings.Either.Default
import com.lanrivik.android.util.TvAppInfo
import kotlinx.coroutines.launch

class PlayRecordingHandler(
    val activity: MainActivity,
    val intent: Intent,
    val callback: (intent: Intent, serverCode: Int) -> Unit,
    val playedRecording: String
): (Either<TvAppInfo>) -> Unit {
    override fun invoke(channelState: Either<TvAppInfo>) {
        when (channelState) {
            is Channel -> {
                activity.lifecycleScope.launch {
                    channelState.playRecordingCoroutine( playedRecording )
                }
            }
            Default -> {
                val playerActivity = ChannelsApp.playerActivity
                // isInPictureInPictureMode exists only from API 24 (N), so the version check must
                // come first. A player already showing in picture-in-picture takes the intent
                // directly instead of a new launch through the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && playerActivity != null
                    && playerActivity.isInPictureInPictureMode
                ) {
                    playerActivity.handleIntent(intent)
                } else {
                    // In all other cases, including when no player exists, the intent goes back
                    // with PlayerActivity.requestCode.
                    callback.invoke(intent, PlayerActivity.requestCode)
                }
            }
        }
    }
}
