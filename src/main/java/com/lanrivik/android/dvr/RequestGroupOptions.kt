/*
 * Takes the response body as a byte channel and parses it off the main thread, sending each
 * failure to a handler on the main dispatcher chosen by type: Moshi data errors go to
 * LogJsonDataError with the verb and URI, Gson parse errors to ReportParseError, and all others to
 * IgnoreRequestFailure.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.typeInfo
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestGroupOptions(private val moshi: Boolean, private val verb: String, private val uri: String, private val group: Group, private val callback: (() -> Unit)?) {
    suspend operator fun invoke(response: HttpResponse) {
        val typeInfo = typeInfo<ByteReadChannel>()
        val channel = response.call.receive(typeInfo) as ByteReadChannel

        try {
            withContext(Dispatchers.Default) {
                ReadGroupOptions(channel, moshi, response, group, callback)()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                LogJsonDataError(verb, uri, e, group, callback)()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                ReportParseError(e, group, callback)()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                IgnoreRequestFailure(e, group, callback)()
            }
        }
    }
}
