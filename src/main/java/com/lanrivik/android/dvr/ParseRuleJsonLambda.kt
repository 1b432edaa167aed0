/*
 * Decodes a Rule from a response body channel, using the shared Moshi adapter or a fresh Gson
 * instance, chosen by the moshi flag.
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

internal suspend fun parseRuleJson(channel: ByteReadChannel, moshi: Boolean, httpResponse: HttpResponse): Rule? {
    val stream = channel.toInputStream()
    return if (moshi) {
        NetworkConfig.getMoshi().adapter(Rule::class.java).fromJson(stream.source().buffer())
    } else {
        val gson = Gson()
        // Gson reads with the response's declared charset, falling back to UTF-8, through a 128
        // KiB buffer.
        gson.fromJson(InputStreamReader(channel.toInputStream(), httpResponse.charset() ?: Charsets.UTF_8).buffered(131072), Rule::class.java)
    }
}
