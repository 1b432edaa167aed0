/*
 * Reads a response body channel as a blocking stream and decodes it into a string-keyed map, using
 * Moshi or Gson as the flag selects.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig.getMoshi
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlin.text.Charsets
import okio.buffer
import okio.source

@Suppress("UNCHECKED_CAST")
fun ParseJsonMapCoroutine(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse): Map<String, Any>? {
    val stream = channel.toInputStream()
    return if (moshi) {
        // Moshi reads the stream through an Okio buffered source.
        getMoshi().adapter(Map::class.java)
                .fromJson(stream.source().buffer()) as Map<String, Any>?
    } else {
        // Gson decodes with the response's declared charset, falling back to UTF-8, through a 128
        // KiB buffer.
        Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Map::class.java) as Map<String, Any>?
    }
}
