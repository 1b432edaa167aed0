/*
 * Decodes a single Status from a streamed response body, using Moshi when the flag is set and Gson
 * with the response charset otherwise.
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
 * Parses the status JSON response using either Moshi or Gson.
 */
internal class StatusJsonParser(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
) {
    /**
     * Parse errors propagate to the caller, and a null result means the body decoded to null.
     */
    suspend fun parse(): Status? {
        val stream = channel.toInputStream()
        return if (moshi) {
            val adapter = NetworkConfig.getMoshi().adapter(Status::class.java)
            adapter.fromJson(stream.source().buffer())
        } else {
            val gson = Gson()
            val charset = response.charset() ?: Charsets.UTF_8
            // This branch opens its own stream on the channel and reads UTF-8 when no charset is
            // declared.
            gson.fromJson(channel.toInputStream().reader(charset).buffered(131072), Status::class.java)
        }
    }
}
