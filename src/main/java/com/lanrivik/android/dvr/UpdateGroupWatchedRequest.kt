/*
 * Reads the response body as a byte channel and parses it into the group off the main thread, then
 * sorts failures by type: Moshi errors are logged with verb and URI, Gson errors reported, others
 * ignored.
 */
package com.lanrivik.android.dvr

import io.ktor.client.statement.HttpResponse
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UpdateGroupWatchedRequest(
    apiResponse: HttpResponse,
    moshi: Boolean,
    verb: String,
    uri: String,
    group: Group,
    callback: (() -> Unit)?,
) {
    // Read before the try, so a failure receiving the body escapes these handlers.
    val channel = apiResponse.call.receive<ByteReadChannel>()
    try {
        withContext(Dispatchers.Default) {
            ParseGroupWatchedBody(channel, moshi, apiResponse, group, callback)
        }
    } catch (e: JsonDataException) {
        LogGroupWatchedParseError(verb, uri, e)
    } catch (e: JsonParseException) {
        ReportGroupWatchedGsonError(e)
    } catch (e: Throwable) {
        IgnoreGroupWatchedFailure(e)
    }
}
