/*
 * Decodes one Rule from a response body channel. When moshi is true, Moshi reads it through an
 * okio buffer; otherwise Gson reads it through a character reader. Either decoder can return null,
 * and callers must handle that.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.Gson
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.InputStreamReader
import okio.buffer
import okio.source
import kotlin.text.Charsets

class ParseRuleFromChannel(
        private val channel: ByteReadChannel,
        private val moshi: Boolean,
        private val response: HttpResponse,
) {
    fun parse(): Rule? {
        val stream = channel.toInputStream()

        return if(moshi) {
            NetworkConfig.getMoshi().adapter(Rule::class.java).fromJson(
                    stream.source().buffer())

        } else {
            val gson = Gson()
            val gsonStream = channel.toInputStream()
            // Uses the charset declared in the response and falls back to UTF-8 when the
            // Content-Type names none.
            val reader = InputStreamReader(gsonStream, response.charset() ?: Charsets.UTF_8)
            gson.fromJson(reader.buffered(131072), Rule::class.java)
        }
    }
}
