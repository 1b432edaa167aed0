package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshRuleRequest(
    private val moshi: Boolean,
    private val verb: String,
    private val uri: String,
    private val client: Client,
    private val id: String,
    private val callback: () -> Unit,
) {
    /**
     * Every outcome, a parsed rule or any failure, ends in a handler that runs on the main thread
     * and then invokes callback.
     */
    suspend operator fun invoke(response: HttpResponse) {
        val channel = response.receive<ByteReadChannel>()
        try {
            withContext(Dispatchers.Default) {
                RefreshRuleBodyReader(channel, moshi, response, client, id, callback)()
            }
        } catch (e: JsonDataException) {
            withContext(Dispatchers.Main) {
                RefreshRuleJsonErrorHandler(verb, uri, e, client, id, callback)()
            }
        } catch (e: JsonParseException) {
            withContext(Dispatchers.Main) {
                RefreshRuleParseErrorHandler(e, client, id, callback)()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                RefreshRuleFailureHandler(e, client, id, callback)()
            }
        }
    }
}
