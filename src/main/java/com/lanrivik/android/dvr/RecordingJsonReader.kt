/*
 * Turns a response channel into a Recording, using Moshi when the moshi flag is set and Gson
 * otherwise.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.InputStreamReader
import okio.buffer
import okio.source

class RecordingJsonReader(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
) {
    fun read(): Recording? {
        // Only the Moshi branch reads this stream; the Gson branch opens its own stream from the
        // channel.
        val inputStream = channel.toInputStream()
        return if (moshi) {
            val adapter = NetworkConfig.moshi.adapter(Recording::class.java)
            // Moshi reads bytes through an Okio buffered source and returns null for a JSON null
            // body.
            adapter.fromJson(inputStream.source().buffer())
        } else {
            // Decodes with the response charset, or UTF-8 when none is given, through a
            // 131072-byte (128 KiB) buffered reader.
            Gson().fromJson(
                InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8).buffered(131072),
                Recording::class.java
            )
        }
    }
}
