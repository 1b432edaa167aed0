package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Response handler for `updateRulesPriority`: Reads the response body and
 * hands it off to background JSON parsing.
 */
class RulesResponseHandler(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)?,
) {
    suspend fun handle(response: HttpResponse) {
        val call = response.call
        // A failure here sits outside the try below and propagates to the catch in
        // RulesRequestJob.
        val responseByteReadChannel = call.receive<ByteReadChannel>()

        try {
            // Parsing runs on the Default dispatcher, off the caller's dispatcher.
            withContext(Dispatchers.Default) {
                parseRulesCoroutine(responseByteReadChannel, moshi, response, client, callback)
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                logJsonParseError(verb, uri, e, client, callback)
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                logGsonParseError(e, client, callback)
            }
        } catch (e: Throwable) {
            RulesErrorReporter(e, client, callback).report()
        }
    }
}
