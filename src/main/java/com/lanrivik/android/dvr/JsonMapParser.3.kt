package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

/**
 * The parsed Map is cast unchecked, so values are never verified to be strings.
 */
@Suppress("UNCHECKED_CAST")
class JsonMapParser(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: HttpResponse) {

    /**
     * May return null, which JsonMapConsumer treats like a missing key.
     */
    suspend operator fun invoke(): Map<String, String>? {
        val stream = channel.toInputStream()
        return if (moshi) {
            NetworkConfig.getMoshi()
                    .adapter(Map::class.java)
                    .fromJson(stream.source().buffer())
        } else {
            // Decodes with the response charset, falling back to UTF-8, through a 131072-byte (128
            // KiB) buffer.
            Gson().fromJson(
                    channel.toInputStream()
                            .reader(response.charset() ?: Charsets.UTF_8)
                            .buffered(131072)
                    , Map::class.java
            )
        } as Map<String, String>?
    }
}
