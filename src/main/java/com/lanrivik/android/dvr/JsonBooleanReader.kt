/*
 * Decodes one JSON boolean from the response body, using the shared Moshi instance when the moshi
 * flag is set and a new Gson otherwise.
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

class JsonBooleanReader(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: HttpResponse) {
    suspend fun run(): Boolean? {
        val stream = channel.toInputStream()
        if (moshi) {
            // javaObjectType asks for java.lang.Boolean, so a JSON null can come back as null.
            val adapter = NetworkConfig.moshi.adapter(Boolean::class.javaObjectType)
            return adapter.fromJson(stream.source().buffer())
        } else {
            val gson = Gson()
            // Uses the response's declared charset, falling back to UTF-8, and reads through a 128
            // KiB buffer.
            return gson.fromJson(
                    channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072),
                    Boolean::class.javaObjectType
            )
        }
    }
}
