/*
 * Decodes a delete-rule response body into a Rule. With the moshi flag it uses the shared Moshi
 * adapter over an Okio buffer of the stream. Otherwise Gson reads the channel through a 128 KiB
 * buffered character reader.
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

fun DeleteRuleParseContinuation(
    channel: ByteReadChannel,
    moshi: Boolean,
    response: HttpResponse
): Rule? = channel.toInputStream().let { inputStream ->
    if (moshi) {
        NetworkConfig.moshi.adapter(Rule::class.java).fromJson(inputStream.source().buffer())
    } else {
        val builder = Gson()
        // Falls back to UTF-8 when the response declares no charset.
        val charset = response.charset() ?: Charsets.UTF_8
        builder.fromJson(InputStreamReader(channel.toInputStream(), charset).buffered(131072), Rule::class.java)
    }
}
