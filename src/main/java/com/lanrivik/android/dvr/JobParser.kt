/*
 * Decodes one Job from a response body channel, using the shared Moshi adapter when moshi is set
 * and a new Gson instance otherwise; the result is null for a JSON null body.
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
import java.io.InputStream

class JobParser(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val response: HttpResponse
) {
    operator fun invoke(): Job? {
        val stream: InputStream = channel.toInputStream()
        return if (moshi) {
            NetworkConfig.moshi.adapter(Job::class.java).fromJson(
                stream.source().buffer()
            )
        } else {
            val gson = Gson()
            // Gson reads text in the response's declared charset, falling back to UTF-8, through a
            // 131072-character buffer.
            gson.fromJson(
                channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                Job::class.java
            )
        }
    }
}
