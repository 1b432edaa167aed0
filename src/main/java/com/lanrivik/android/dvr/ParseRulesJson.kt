/*
 * Decodes a rules response body into an array of Rule, using either the shared Moshi instance or
 * Gson depending on the flag.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

internal fun parseRulesJson(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse
): Array<Rule>? {
    val stream = channel.toInputStream()
    return if (moshi) {
        NetworkConfig.moshi
            .adapter(Array<Rule>::class.java)
            .fromJson(stream.source().buffer())
    } else {
        // Gson reads text, so the bytes are decoded with the response charset, falling back to
        // UTF-8, through a 128 KiB buffer.
        Gson().fromJson(
            channel.toInputStream()
                .reader(response.charset() ?: Charsets.UTF_8)
                .buffered(131072),
            Array<Rule>::class.java
        )
    }
}
