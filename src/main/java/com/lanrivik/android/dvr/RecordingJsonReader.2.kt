package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import okio.buffer
import okio.source

internal suspend inline fun recordingJsonReader(
    channel: ByteReadChannel,
    moshi: Boolean,
    it: HttpResponse
): Recording? {
    val stream = channel.toInputStream()

    // Gson decodes in the response charset, UTF-8 if none is declared. Either parser may return
    // null.
    return if (moshi) {
        val adapter = NetworkConfig.moshi.adapter(Recording::class.java)
        adapter.fromJson(stream.source().buffer())
    } else {
        val gson = Gson()
        val reader = channel.toInputStream().reader(it.charset() ?: Charsets.UTF_8)
        // 131072 bytes is a 128 KiB read buffer.
        gson.fromJson(reader.buffered(131072), Recording::class.java)
    }
}
