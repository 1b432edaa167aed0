package com.lanrivik.android

import com.lanrivik.android.ui.StartUpSettings.Either
import com.lanrivik.android.ui.StartUpSettings.Either.Channel
import com.lanrivik.android.util.TvAppInfo
import com.lanrivik.android.util.requestRecording

suspend fun Either<TvAppInfo>.playRecordingCoroutine(
    playedRecording: String
) {
    // Valid only on a Channel; any other state throws ClassCastException.
    (this as Channel).value.requestRecording(playedRecording)
}
