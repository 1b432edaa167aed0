/*
 * Reads the guide response body as an array of GuideStation, using Moshi over an Okio buffer or
 * Gson over a buffered reader, depending on the moshi flag.
 */
package com.lanrivik.android.hdhr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import okio.buffer
import okio.source

internal fun parseGuide(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse) : Array<GuideStation>? {
    val stream = channel.toInputStream()
    return if (moshi) {
        NetworkConfig.moshi.adapter(Array<GuideStation>::class.java).fromJson(stream.source().buffer())
    } else {
        val gson = Gson()
        // The Gson path decodes with the response's charset and falls back to UTF-8 when none is
        // given.
        val reader = InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8)
        // An InputStreamReader is never a BufferedReader, so a 131072-char buffered reader is
        // always wrapped around it.
        gson.fromJson(reader as? BufferedReader ?: BufferedReader(reader, 131072), Array<GuideStation>::class.java)
    }
}
