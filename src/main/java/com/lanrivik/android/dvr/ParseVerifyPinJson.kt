/*
 * Reads a poll response body from a byte channel into VerifyPinCodeReadyResponse, using Moshi over
 * an Okio buffer or Gson over a character reader.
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

/** Parses the JSON body of a poll response, with Moshi or Gson. */
internal class ParseVerifyPinJson(
    private val channel: ByteReadChannel,
    private val moshi: Boolean,
    private val apiResponse: HttpResponse
) {
    fun parse(): VerifyPinCodeReadyResponse? {
        // Both branches block while reading the channel, which is why PollJsonParseStep calls
        // parse on Dispatchers.Default.
        val stream = channel.toInputStream()
        return if (moshi) {
            NetworkConfig.moshi.adapter(VerifyPinCodeReadyResponse::class.java).fromJson(
                stream.source().buffer()
            )
        } else {
            // Decodes with the response's declared charset, or UTF-8 when none is declared,
            // through a 131072-byte (128 KiB) buffer.
            val bufferedReader = InputStreamReader(
                channel.toInputStream(),
                apiResponse.charset() ?: Charsets.UTF_8
            ).buffered(131072)
            Gson().fromJson(bufferedReader, VerifyPinCodeReadyResponse::class.java)
        }
    }
}
