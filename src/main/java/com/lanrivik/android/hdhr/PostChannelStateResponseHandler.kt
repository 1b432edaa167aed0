/*
 * Turns a channel-state response into a callback result. It receives the body as a byte stream and
 * decodes it as a channel array, with Moshi or with Gson depending on moshi. It then passes the
 * array to the callback on the main thread. Any exception from decoding, or from the success
 * callback itself, is passed on as (null, error).
 */
package com.lanrivik.android.hdhr

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import com.lanrivik.android.util.NetworkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

internal class PostChannelStateResponseHandler(private val moshi: Boolean,
                                      private val callback: ((Array<Channel>?, Throwable?) -> Unit),
                                      private val verb: String,
                                      private val uri: String) {
    suspend operator fun invoke(it: HttpResponse) {
        // This call sits outside the try, so if receiving fails the exception goes to the catch in
        // PostChannelStateRequest, not to the handlers below.
        val body = it.call.receive<ByteReadChannel>()
        try {
            withContext(Dispatchers.Default) {
                // Decoding blocks on the stream, so it runs on IO. Gson uses the response charset
                // and falls back to UTF-8.
                val json = withContext(Dispatchers.IO) {
                    if (moshi) {
                        NetworkConfig.moshi.adapter(Array<Channel>::class.java).fromJson(body.toInputStream().source().buffer())
                    } else {
                        Gson().fromJson(body.toInputStream().reader(it.charset() ?: Charsets.UTF_8), Array<Channel>::class.java)
                    }
                }
                withContext(Dispatchers.Main) {
                    callback(json, null)
                }
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                callback(null, e)
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                callback(null, e)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                callback(null, e)
            }
        }
    }
}
