/*
 * Decodes a LineupStatus JSON body from a byte channel, using either the shared Moshi instance or
 * a new Gson.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import okio.buffer
import okio.source
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream

suspend fun parseLineupStatus(channel: ByteReadChannel, useMoshi: Boolean, info: HttpResponse): LineupStatus? {
    if (useMoshi) {
        val stream = channel.toInputStream()
        return NetworkConfig.getMoshi().adapter(LineupStatus::class.java).fromJson(stream.source().buffer())
    } else {
        // Gson reads through a 131072-character buffered reader, decoding with the response's
        // declared charset or falling back to UTF-8.
        return Gson().fromJson(channel.toInputStream().reader(info.charset() ?: Charsets.UTF_8).buffered(131072), LineupStatus::class.java)
    }
}
