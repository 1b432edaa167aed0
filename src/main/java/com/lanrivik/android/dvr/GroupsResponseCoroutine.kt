/*
 * Receives the response body as a byte channel and parses it off the main thread through
 * refreshGroupsTask. Each kind of failure then goes to its own reporter on the main dispatcher.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun groupsResponseCoroutine(
    verb: String,
    uri: String,
    moshi: Boolean,
    it: HttpResponse,
    client: Client,
    noinline callback: (() -> Unit)?
) {
    // This call sits outside the try, so its errors reach the caller's catch instead.
    val channel: ByteReadChannel = it.call.receive()

    // The Moshi and Gson clauses come before Throwable, which would otherwise catch them too.
    try {
        withContext(Dispatchers.Default) {
            refreshGroupsTask(channel, moshi, it, client, callback)
        }
    } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) {
            reportGroupsParseError(verb, uri, e, client, callback)
        }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) {
            reportGroupsGsonError(e, client, callback)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            groupsErrorLogger(e, client, callback)
        }
    }
}
