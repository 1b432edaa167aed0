/*
 * Reads an HTTP response body and parses it into a Map with either Moshi or Gson, then passes the
 * result or the error to a callback. makeGsonRequest receives the body, runs readChannel on
 * Dispatchers.Default and turns parse errors into callback calls. readChannel does the blocking
 * parse on Dispatchers.IO and reports success. Callbacks from both functions run on
 * Dispatchers.Main.
 */
package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.typeInfo
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import okio.buffer
import okio.source
import kotlinx.coroutines.withContext

suspend fun <Response> HttpResponse.makeGsonRequest(
    moshi: Boolean,
    callback: (Response?, Throwable?) -> Unit,
    method: String,
    url: String
) {
    val typeInfo = typeInfo<ByteReadChannel>()
    // This receive sits outside the try, so a failure while reading the body goes to the caller
    // and not to the callback.
    val channel = call.receive(typeInfo) as ByteReadChannel
    try {
        withContext(Dispatchers.Default) {
            readChannel<Response>(channel, moshi, this@makeGsonRequest, callback)
        }
    } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
            logError(
                "HTTP",
                "parse error during $method $url",
                e
            )
            callback(null, e)
        }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
            callback(null, ParseError(e))
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            callback(null, e)
        }
    }
}

private suspend fun <Response> readChannel(channel: ByteReadChannel, moshi: Boolean, response: HttpResponse, callback: (Response?, Throwable?) -> Unit) {
    val json = withContext(Dispatchers.IO) {
        val stream = channel.toInputStream()
        if (moshi) {
            NetworkConfig.moshi.adapter(
                Map::class.java
            ).fromJson(stream.source().buffer()) as Response
        } else {
            // Decodes using the response's declared charset, or UTF-8 if it has none, through a
            // reader with a 128 * 1024 = 131072-character buffer.
            @Suppress("BlockingMethodInNonBlockingContext")
            Gson().fromJson(
                BufferedReader(
                    InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8), 128 * 1024
                ), Map::class.java
            ) as Response
        }
    }
    withContext(Dispatchers.Main) {
        callback(json, null)
    }
}
