/*
 * Parses the response body into a map on IO, then hands that map to consumeJsonMap on Main.
 */
package com.lanrivik.android.dvr

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.statement.HttpResponse

internal suspend fun pingPlaybackBody(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse) {
    val json = withContext(Dispatchers.IO) { parseJsonMap(channel, moshi, response) }
    withContext(Dispatchers.Main) { consumeJsonMap(json) }
}
