/*
 * Deserializes a Recording from a response's byte channel. It uses the shared Moshi adapter when
 * the moshi flag is set and Gson otherwise, and either path may yield null.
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
import java.io.InputStreamReader

class RecordingJsonParser(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: HttpResponse) {
    fun run(): Recording? {
        val stream = channel.toInputStream()
        return if (moshi) {
            // Moshi reads raw bytes through an Okio buffered source, so the response charset is
            // not consulted here.
            NetworkConfig.moshi.adapter<Recording>(Recording::class.java)
                    .fromJson(stream.source().buffer())
        } else {
            // Gson decodes with the response's declared charset, falling back to UTF-8, through a
            // reader buffered at 131072 bytes (128 KiB).
            Gson().fromJson(InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8).buffered(131072), Recording::class.java)
        }
    }

}
