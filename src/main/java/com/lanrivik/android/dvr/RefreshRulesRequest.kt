/*
 * Reads a rules response body as a byte channel, then parses and applies it off the main thread.
 * Any failure is routed to a matching handler on the main thread.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshRulesRequest(client: Client, useMoshi: Boolean, method: String, urlString: String, callback: (() -> Unit)?, response: HttpResponse) {
    response.call.receive<ByteReadChannel>().also { channel ->
        try {
            // Catch order matters: the two parser-specific exceptions must come before Throwable,
            // or every failure would reach the generic handler.
            withContext(Dispatchers.Default) { rulesReadCoroutine(channel, useMoshi, response, client, callback) }
        } catch (je: JsonDataException) {
            withContext(Dispatchers.Main) { jsonDataErrorHandler(method, urlString, je, client, callback) }
        } catch (je: JsonParseException) {
            withContext(Dispatchers.Main) { jsonParseErrorHandler(je, client, callback) }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) { throwableErrorHandler(t, client, callback) }
        }
    }
}
