package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the response body of the group favorite update as a channel and
// parses it on Dispatchers.Default; parse failures are handled on Main.
// A failure while reading the body is not caught here.
suspend fun HttpResponse.favoritedRequestCoroutine(
    moshi: Boolean,
    verb: String,
    uri: String,
    group: Group,
    callback: () -> Unit
) {
    // Obtaining the channel sits outside the try, so only failures from parsing reach the handlers
    // below.
    val channel = call.receive<ByteReadChannel>()
    try {
        // An exception thrown inside this block is rethrown here in the caller, so the catches
        // below see parse failures from Default.
        withContext(Dispatchers.Default) {
            favoritedBodyParseCoroutine(channel, moshi, this@favoritedRequestCoroutine, group, callback)
        }
    } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
            favoritedJsonDataErrorCoroutine(verb, uri, e, group, callback)
        }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
            favoritedJsonParseErrorCoroutine(e, group, callback)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            favoritedThrowableCoroutine(e, group, callback)
        }
    }
}
