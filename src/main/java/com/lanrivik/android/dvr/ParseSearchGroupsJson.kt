/*
 * Decodes the channel's bytes as a JSON array of search groups. The moshi flag chooses between
 * Moshi reading through an Okio buffer and Gson reading through a charset-aware reader.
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

/**
 * Parses the search groups JSON read from [channel], with Moshi or with Gson.
 */
internal class ParseSearchGroupsJson(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
) {
    operator fun invoke(): Array<SearchGroup>? {
        return if (moshi) {
            val inputStream = channel.toInputStream()
            NetworkConfig.moshi.adapter(Array<SearchGroup>::class.java)
                .fromJson(inputStream.source().buffer())
        } else {
            val gson = Gson()

            val inputStream = channel.toInputStream()


            // The reader decodes text with the charset declared by the response, falling back to
            // UTF-8 when the response names none.
            gson.fromJson(
                channel.toInputStream()
                    .reader(response.charset() ?: Charsets.UTF_8)
                    .buffered(131072),
                Array<SearchGroup>::class.java
            )
        }
    }
}
