package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import e.a.a.e.c_2
import io.ktor.client.call.typeInfo
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.d1
import kotlinx.coroutines.withContext

suspend fun <Response> c_2.makeGsonRequest(
    moshi: Boolean,
    callback: (Response?, Throwable?) -> Unit,
    method: String,
    url: String
) {
    val typeInfo = typeInfo<ByteReadChannel>()
    // Received outside the try, so a failure here reaches the caller and not the callback.
    val channel = call.receive(typeInfo) as ByteReadChannel
    try {
        withContext(d1.a()) {
            readChannel<Response>(channel, moshi, this@makeGsonRequest, callback)
        }
    } catch (e: JsonDataException) {
        withContext(d1.c()) {
            logError(
                "HTTP",
                "parse error during $method $url",
                e
            )
            callback(null, e)
        }
    } catch (e: JsonParseException) {
        // Wrapped in ParseError and not logged.
        withContext(d1.c()) {
            callback(null, ParseError(e))
        }
    } catch (e: Throwable) {
        withContext(d1.c()) {
            callback(null, e)
        }
    }
}

private suspend fun <Response> readChannel(channel: ByteReadChannel, moshi: Boolean, response: c_2, callback: (Response?, Throwable?) -> Unit) {
    val json = withContext(d1.b()) {
        val stream = channel.toInputStream()
        if (moshi) {
            // Both branches parse into Map and then cast to Response without a check, so a
            // mismatch only fails where the result is used.
            NetworkConfig.moshi.c(
                Map::class.java
            ).c(j.p.b(j.p.e(stream))) as Response
        } else {
            // Uses the response charset, or UTF-8 when it has none, with a 128 KiB buffer.
            @Suppress("BlockingMethodInNonBlockingContext")
            Gson().fromJson(
                BufferedReader(
                    InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8), 128 * 1024
                ), Map::class.java
            ) as Response
        }
    }
    withContext(d1.c()) {
        callback(json, null)
    }
}
