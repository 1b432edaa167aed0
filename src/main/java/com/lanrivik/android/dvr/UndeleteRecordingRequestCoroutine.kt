/*
 * Reads a recording from an HTTP response body and stores it in the client's recordings map. The
 * body is received as a byte channel and parsed on the IO dispatcher with Moshi or Gson, depending
 * on the flag. The map update and the callback then run on the main dispatcher. Parse errors from
 * either library, and any other throwable, are logged with the verb and URI. The callback still
 * runs on the main thread after each of these errors.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class UndeleteRecordingRequestCoroutine(private val moshi: Boolean, private val verb: String, private val uri: String, private val client: Client, private val callback: (() -> Unit)?) {
    suspend operator fun invoke(response: HttpResponse) {
        // The body is taken as a channel so that the parsers below read it as a stream.
        val channel: ByteReadChannel = response.receive()

        try {
            withContext(Dispatchers.Default) {
                val json = withContext(Dispatchers.IO) {
                    val stream = channel.toInputStream()
                    if (moshi) {
                        NetworkConfig.moshi.adapter(Recording::class.java).fromJson(stream.source().buffer())
                    } else {
                        // Gson reads the body through a reader that uses the response charset,
                        // falling back to UTF-8, with a 128 KiB buffer.
                        Gson().fromJson(channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).buffered(131072), Recording::class.java)
                    }
                }

                withContext(Dispatchers.Main) {
                    // A null parse result stores nothing, but the callback still runs.
                    json?.also {
                        // Entries are keyed by recordingId, so a recording already present under
                        // that id is replaced.
                        client.recordings[it.recordingId] = it
                    }

                    callback?.also { it() }
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                logError("HTTP", "parse error during $verb $uri", e)
                callback?.also { it() }
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                logError("HTTP", "parse error during $verb $uri", ParseError(e))
                callback?.also { it() }
            }
        } catch (e: Throwable) {
            // Other errors are logged before the switch to the main dispatcher for the callback.
            logError("HTTP", "error during $verb $uri", e)
            withContext(Dispatchers.Main) {
                callback?.also { it() }
            }
        }
    }
}
