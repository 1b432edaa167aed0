package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Timer
import java.util.TimerTask

class RemotePinAuthenticator (
    val pinHost: String,
    val pinPort: Int,
    val pinPath: String,
    val pinHeaders: Map<String, String>?,
    val pinCondition: String?,
    // If we retry pin fetches after a while
    val pinRetry: Boolean,
    val pinCallback: TokenCallback,
    val errorCallback: ErrorCallback
)
{
    var retryDelay = 20 // seconds

    // Pin requests
    fun fetchPin() {
        fetchPinCoroutine()
    }

    /**
     * fetchPin returns at once; the launched job is not tied to any lifecycle.
     */
    private fun fetchPinCoroutine() = GlobalScope.launch {
        val url = authUrl(pinHost, pinPort, pinPath)
        // Null headers count as empty, so such requests are always GET.
        val headers = this@RemotePinAuthenticator.pinHeaders ?: HashMap<String, String>()
        val code = this@RemotePinAuthenticator.pinCondition

        fetchCodeWithURL(url, headers, code)
    }

    private fun authUrl(host: String?, port: Int?, path: String?): String {
        return "${ipUrl(host, port)}$path"
    }

    private suspend fun fetchCodeWithURL(
        uri: String,
        headers: Map<String, String>,
        code: String?
    ) {
        // Only an exact "application/json" Content-Type selects POST, the JSON Accept header and
        // the moshi parsing path; any other value or a missing header gives a plain GET.
        val contentHasCode = headers["Content-Type"] == "application/json"

        val methodString = if (contentHasCode) {
            "POST"
        } else {
            "GET"
        }

        var finalUmm = uri

        // A body is sent only when pinCondition is set; without one, a POST goes out with no body.
        val body = if (code != null) {
            ConditionGenerator.generateCondition(code, headers).toByteArray()
        } else {
            null
        }

        PinFetchRequest(
            verb = methodString,
            url = finalUmm,
            acceptHeader = contentHasCode,
            body = body,
            timeout = 5.0,
            moshi = contentHasCode,
            uri = uri,
            authenticator = this
        )()
    }

    internal class PinFetchRequest(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val authenticator: RemotePinAuthenticator
    ) {
        suspend operator fun invoke() {
            // This also covers failures while building the request, such as an unparsable verb or
            // an unreachable host, not only network errors.
            try {
                val httpClient = NetworkConfig.httpClient

                val statement = httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(this@PinFetchRequest.url)

                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }

                    this@PinFetchRequest.body?.let {
                        // Any body is labelled as JSON, whatever the caller's headers say.
                        header("Content-Type", "application/json")
                        this.body = it
                    }

                    timeout {
                        // Seconds to milliseconds, e.g. 5.0 gives 5000.
                        requestTimeoutMillis = (this@PinFetchRequest.timeout * 1000).toLong()
                    }
                }

                // The response is only readable inside this block, so the whole body must be
                // consumed before it returns.
                statement.execute { response ->
                    PinBodyReader(moshi, verb, uri, authenticator)(response)
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    PinFetchErrorReporter(t, authenticator)()
                }
            }
        }

        internal class PinBodyReader(
            private val moshi: Boolean,
            private val verb: String,
            private val uri: String,
            private val authenticator: RemotePinAuthenticator
        ) {
            suspend operator fun invoke(response: HttpResponse) {
                // The body is read as a stream rather than buffered up front.
                val responseChannel = response.receive<ByteReadChannel>()

                // JsonDataException and JsonParseException get their own handling; every other
                // failure falls through to the last catch.
                try {
                    // Parsing runs on Default so it stays off the main and I/O threads.
                    withContext(Dispatchers.Default) {
                        authenticator.run {
                            FetchPinCoroutine(responseChannel, moshi, response, this).invoke()
                        }
                    }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) {
                        authenticator.run {
                            LogParseErrorCoroutine(verb, uri, e, this).invoke()
                        }
                    }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) {
                        authenticator.run {
                            ReportParseErrorCoroutine(e ,this).invoke()
                        }
                    }
                } catch (t: Throwable) {
                    withContext(Dispatchers.Main) {
                        authenticator.run {
                            ReportErrorCoroutine(t, this).invoke()
                        }
                    }
                }
            }
        }

        private class PinFetchErrorReporter(
            private val error: Throwable?,
            private val authenticator: RemotePinAuthenticator
        ) {
            suspend operator fun invoke() {
                // A null error produces no report.
                error?.let {
                    CoroutineScope(Dispatchers.IO).launch {
                        FetchPinErrorHandler(it, authenticator)()
                    }
                }
            }
        }
    }

    // Timers
    private class PinRefreshTask(private val authenticator: RemotePinAuthenticator) : TimerTask() {
        /**
         * This runs on the Timer's thread; fetchPin only launches a coroutine, so that thread is
         * not held up.
         */
        override fun run() {
            authenticator.fetchPin()
        }
    }

    private class PinRetryTask(private val authenticator: RemotePinAuthenticator) : TimerTask() {
        override fun run() {
            authenticator.fetchPin()
        }
    }

    private class PinTimerScheduler(private val authenticator: RemotePinAuthenticator) {
        operator fun invoke(): TimerTask {
            val timer = Timer()
            // retryDelay is read when scheduling, so the default 20 gives 20000 ms, and later
            // changes affect only timers scheduled afterwards.
            val timeMsec = authenticator.run {
                retryDelay * 1000L
            }

            // The task is returned so the caller can cancel it before it fires.
            val task = PinRefreshTask(authenticator)
            timer.schedule(task, timeMsec)
            return task
        }
    }

    private class PinRetryScheduler(private val authenticator: RemotePinAuthenticator) {
        operator fun invoke(): TimerTask {
            val timer = Timer()
            val timeMsec = authenticator.run {
                retryDelay * 1000L
            }
            val task = PinRetryTask(authenticator)
            timer.schedule(task, timeMsec)
            return task
        }
    }

    private class PinErrorReporter(
        private val authenticator: RemotePinAuthenticator,
        private val error: Throwable
    ) {
        suspend operator fun invoke() {
            authenticator.errorCallback(error)
        }
    }
}
