package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.logHttpError
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import net.http.client.response.ApiResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Client {
    /**
     * Performs delete of a rule; processing results in [onRuleDeleted]
     */
    class DeleteRuleRequestCoroutine(
        private val moshi: Boolean,
        private val verb: String,
        private val uri: String,
        private val client: Client,
        private val callback: (() -> Unit)?
    ) {
        suspend fun invoke(r: ApiResponse) {
            // Read before the try, so a failure while receiving the body reaches the caller
            // without being logged and without invoking callback.
            val c = r.call.receive<ByteReadChannel>()
            try {
                withContext(Dispatchers.Default) {
                    // Parse off the main thread, then report on the main thread
                    withContext(Dispatchers.IO) {
                        parseRuleDeleteResponse(c, moshi, r)
                    }.let {
                        withContext(Dispatchers.Main) {
                            onRuleDeleted(it, client, callback)
                        }
                    }
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    val err = ParseError(e)
                    logError(client.tag, "Rule delete error: $err")
                    callback?.invoke()
                }
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    // The HTTP log gets the verb and URI for context.
                    logHttpError("HTTP", "parse error during $verb $uri", e)
                    logError(client.tag, "Rule delete error: $e")
                    callback?.invoke()
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    logError(client.tag, "Rule delete error: $e")
                    callback?.invoke()
                }
            }
        }
    }

    /**
     * Indicates the rule could not be deleted from the DVR server
     */
    class DeleteRuleErrorCoroutine(
        private val error: Throwable,
        private val client: Client,
        private val callback: (() -> Unit)?
    ) {
        /**
         * No dispatcher switch here, so callback runs in the caller's context.
         */
        suspend operator fun invoke() {
            logError(client.tag, "Rule delete error: $error")
            callback?.invoke()
        }
    }
}
