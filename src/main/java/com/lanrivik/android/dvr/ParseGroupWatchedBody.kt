package com.lanrivik.android.dvr

import app.http.client.response.ApiResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ParseGroupWatchedBody(
    channel: ByteReadChannel,
    moshi: Boolean,
    apiResponse: ApiResponse,
    group: Group,
    callback: (() -> Unit)?,
) {
    // Parsing runs on IO, and the update, event and callback run on Main. A parse failure throws
    // before Main.
    val json =
        withContext(Dispatchers.IO) {
            ParseGroupWatchedJson(channel, moshi, apiResponse)
        }
    withContext(Dispatchers.Main) {
        UpdateGroupWatchedSuccess(json, group, callback)
    }
}
