/*
 * Receives the body as a byte channel and runs ReadSearchGroupsCoroutine on the IO dispatcher to
 * parse it and feed the callback. Failures are routed by type to handlers that run on the main
 * thread: Moshi data errors carry the verb and URI, followed by Gson parse errors and then
 * everything else.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SearchGroupsResponseContinuation(
    response: HttpResponse,
    moshi: Boolean,
    verb: String,
    uri: String,
    client: DvrClient,
    callback: (Array<SearchGroup>) -> Unit
) = response.call.receive<ByteReadChannel>().let { channel ->
    try {
        withContext(Dispatchers.IO) { ReadSearchGroupsCoroutine(channel, moshi, response, client, callback)() }
    } catch (e: JsonDataException) {
        withContext(Dispatchers.Main) { JsonDataErrorHandler(verb, uri, e, client, callback)() }
    } catch (e: JsonParseException) {
        withContext(Dispatchers.Main) { SearchGroupsJsonParseErrorHandler(e, client, callback)() }
    } catch (e: Throwable) {
        // Must stay last, because an earlier Throwable catch would shadow the two specific
        // handlers.
        withContext(Dispatchers.Main) { GenericErrorHandler(e, client, callback)() }
    }
}
