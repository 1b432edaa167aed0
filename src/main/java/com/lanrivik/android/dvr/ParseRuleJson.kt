/*
 * Deserializes a Rule from the response's byte channel, using the shared Moshi adapter when the
 * moshi flag is set and Gson otherwise.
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

class ParseRuleJson(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
) {

    fun run() : Rule? {
        return if (moshi) {
            NetworkConfig.moshi
                .adapter(Rule::class.java).fromJson(channel.toInputStream().source().buffer())
        } else {
            // The Gson path decodes text in the response's declared charset, falling back to
            // UTF-8, through a 128 KiB buffer.
            Gson().fromJson(
                InputStreamReader(
                    channel.toInputStream(),
                    response.charset() ?: Charsets.UTF_8
                ).buffered(131072), Rule::class.java
            )
        }
    }
}
