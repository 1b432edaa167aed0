package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the body on Dispatchers.IO, then hands the result to the
// dispatcher on Main.
suspend fun favoritedBodyParseCoroutine(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
    group: Group,
    callback: () -> Unit
) {
    // The read runs on IO and only its result leaves the block.
    val fetchResult = withContext(Dispatchers.IO) {
        Client.DeleteGroupRequest.ParseGroupJson(channel, moshi, response)()
    }
    // Dispatch runs on Main only after the read returns without throwing.
    withContext(Dispatchers.Main) {
        GroupUpdateApplier(fetchResult, group, callback)()
    }
}
