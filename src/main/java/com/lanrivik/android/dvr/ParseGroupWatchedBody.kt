/*
 * Decodes the response body on the IO dispatcher, then applies the result on the main dispatcher;
 * parse exceptions are not caught here and reach the caller.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ParseGroupWatchedBody(
    channel: ByteReadChannel,
    moshi: Boolean,
    apiResponse: HttpResponse,
    group: Group,
    callback: (() -> Unit)?,
) {
    val json =
        withContext(Dispatchers.IO) {
            Client.DeleteGroupRequest.ParseGroupJson(channel, moshi, apiResponse)()
        }
    withContext(Dispatchers.Main) {
        // The group update, bus post and callback all run on main.
        UpdateGroupWatchedSuccess(json, group, callback)
    }
}
