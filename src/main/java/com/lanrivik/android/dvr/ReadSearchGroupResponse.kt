/*
 * Parses a search group response on Dispatchers.IO, where blocking stream reads belong, then
 * switches to Dispatchers.Main to deliver the possibly null result to the callback.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DvrClient.readSearchGroupResponse(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse,
    dvr: DvrClient,
    callback: (SearchGroupInfo?) -> Unit
) {
    val result = withContext(Dispatchers.IO) {
        parseSearchGroupJson(channel, moshi, response)
    }
    withContext(Dispatchers.Main) {
        deliverSearchGroupResult(result, dvr, callback)
    }
}
