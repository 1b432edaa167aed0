package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.android.volley.Request
import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logMessage
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import http.api.client.response.ApiResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Client {
    private var tag: String = ""

    var status: Status? = null

    // [START refreshStatus]
    private suspend fun refreshStatus(callback: () -> Unit) {
        val uri = "/api/v1/status"
        try {
            safeFetchApi(Request.Method.GET, uri) { response ->
                StatusResponseHandler(false, "GET", uri, callback).invoke(response)
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                StatusFailureHandler(e, callback).invoke()
            }
        }
    }

    private inner class StatusResponseHandler(private val moshi: Boolean, private val verb: String, private val uri: String, private val callback: () -> Unit) {
        suspend operator fun invoke(response: ApiResponse) {
            // Receiving the body happens outside the inner try, so a failure here reaches the
            // outer catch in refreshStatus instead of the parse handlers.
            val channel = response.call.receive<ByteReadChannel>()

            // Moshi's JsonDataException is caught before Gson's JsonParseException, with Throwable
            // last as the fallback. Every failure path clears status and then calls callback, so
            // the caller always gets exactly one callback.
            try {
                withContext(Dispatchers.Default) {
                    StatusBodyReader(channel, moshi, response, callback).invoke()
                }
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    StatusParseErrorHandler().invoke(e, callback)
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    StatusJsonErrorHandler().invoke(e, callback)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    StatusThrowableHandler().invoke(e, callback)
                }
            }
        }

        private inner class StatusBodyReader(private val channel: ByteReadChannel, private val moshi: Boolean, private val response: ApiResponse, private val callback: () -> Unit) {

            suspend operator fun invoke() {
                // Parsing runs on IO because it reads the channel.
                val body = withContext(Dispatchers.IO) {
                    parseStatusBody(channel, moshi, response)
                }

                withContext(Dispatchers.Main) {
                    // Status is set on Main before callback runs, so callback reads the new value.
                    status = body
                    callback()
                }
            }
        }

        private inner class StatusParseErrorHandler() {
            operator fun invoke(e: JsonDataException, callback: () -> Unit) {
                // Only the Moshi parse failure goes through logException, together with the verb
                // and uri.
                logException("HTTP", "parse error during $verb $uri", e)
                logMessage(tag, "Status error: $e")
                status = null
                callback()
            }
        }

        private inner class StatusJsonErrorHandler() {
            operator fun invoke(e: JsonParseException, callback: () -> Unit) {
                // Wrapped in Volley's ParseError so the log shows the same error type as other
                // parse failures.
                val err = ParseError(e)
                logMessage(tag, "Status error: $err")
                status = null
                callback()
            }
        }

        private inner class StatusThrowableHandler() {
            operator fun invoke(e: Throwable, callback: () -> Unit) {
                logMessage(tag, "Status error: $e")
                status = null
                callback()
            }
        }
    }

    private inner class StatusFailureHandler(private val e: Throwable, private val callback: () -> Unit) {
        suspend operator fun invoke() {
            logMessage(tag, "Status error: $e")
            status = null
            callback()
        }
    }
    // [END refreshStatus]
}
