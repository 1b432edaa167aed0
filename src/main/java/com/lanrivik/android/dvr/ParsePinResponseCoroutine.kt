/*
 * Decodes the response body from channel into a FetchPinResponse, using Moshi when useMoshi is set
 * and Gson otherwise. The result may be null.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.moshi
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import okio.buffer
import okio.source

internal fun RemotePinAuthenticator.parsePinResponseCoroutine(
    channel: ByteReadChannel,
    useMoshi: Boolean,
    response: HttpResponse): FetchPinResponse? {

    val `is` = channel.toInputStream()
    if (useMoshi) {
        val adapter = moshi.adapter(FetchPinResponse::class.java)
        return adapter.fromJson(`is`.source().buffer())
    } else {
        val gson = Gson()
        // Gson reads text, so the body is decoded with the response's declared charset, or UTF-8
        // if there is none, through a 131072-byte buffer.
        val reader = BufferedReader(InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8), 131072)

        return gson.fromJson(reader, FetchPinResponse::class.java)
    }
}
