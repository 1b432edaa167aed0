/*
 * Obtains a PIN from the server, then polls the verify endpoint with its token until a code is
 * ready. fetchPin posts to the fetch endpoint, streams the response to parsing on a background
 * dispatcher and sends network and parse failures to separate reporters on Main. waitForCode calls
 * verifyPin and, depending on which part of the response is set, delivers the code, schedules
 * itself again, requests a new PIN or reports an error. The shared state is the volatile stopped
 * flag and retryDelay in seconds, which each schedule reads when it picks a delay. Every delay
 * uses a new java.util.Timer that is cancelled from inside its own task, so its thread ends after
 * one run.
 */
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Timer
import java.util.TimerTask
import android.net.Uri
import com.android.volley.Request
import com.lanrivik.android.util.log
import com.lanrivik.android.util.methodName
import io.ktor.client.features.HttpRequestTimeoutException
import kotlin.concurrent.schedule

/**
 * Holds the callbacks for a ready code and for failures; waitForCode needs a FetchPinResponse
 * whose token becomes the verify query parameter.
 */
class
RemotePinAuthenticator(
    private val baseUrl: String,
    val pinCallback: (FetchPinResponse) -> Unit,
    val codeCallback: (VerifyPinCodeReadyResponse) -> Unit,
    val errorCallback: (Throwable) -> Unit
) {
    internal val TAG = "RemotePinAuthenticator"

    // Written by stop() and read by poll callbacks that may run on other threads; volatile makes
    // the write visible without locking. Only stop() writes it, and only with true, so stopping
    // cannot be undone.
    @Volatile private var stopped = false
    val isStopped: Boolean
        get() = stopped

    // Poll delay in seconds, default 2. Each code_not_ready interval overwrites it, and it is the
    // fallback wait for rate limits and timeouts.
    @Volatile var retryDelay: Int = 2

    fun fetchPin()
    {
        val url = "$baseUrl/dvr/auth/pin/fetch"
        val method = methodName(Request.Method.POST)

        // Returns at once: the coroutine starts on Main with no body, no Accept header and a 5.0
        // second timeout, and PinFetchRequest switches dispatchers itself.
        CoroutineScope(Dispatchers.Main).launch {
            PinFetchRequest(method, url, false, null, 5.0, true, url, this@RemotePinAuthenticator)()
        }
    }

    fun verifyPin(pinDetails: FetchPinResponse, callback: (VerifyPinResponse, Throwable?) -> Unit)
    {
        val uri = "$baseUrl/dvr/auth/pin/verify"
        // The token is the only query parameter, so token abc gives
        // .../dvr/auth/pin/verify?token=abc, with appendQueryParameter encoding the value.
        val args = mapOf<String, String?>(
            "token" to pinDetails.token,
        )

        val url = if (args != null) {
            val urlBuilder = Uri.parse(uri).buildUpon()
            for ((key, value) in args) {
                urlBuilder.appendQueryParameter(key, value)
            }
            urlBuilder.toString()
        } else {
            uri
        }

        val method = methodName(Request.Method.POST)

        CoroutineScope(Dispatchers.Main).launch {
            // url carries the token query, while uri is the bare path without it.
            pollRequest(method, url, false, null, 5.0, true, uri, callback)
        }
    }

    fun retryFetchPin() {
        fetchPin()
    }

    fun stop() {
        stopped = true
    }

    fun waitForCode(pinDetails: FetchPinResponse) {
        verifyPin(pinDetails) { response, error ->
            if (response.codeReady != null) {
                log(TAG, "waitForCode: code_ready: server=" + response.codeReady!!.server)
                codeCallback(response.codeReady!!)
            } else if (isStopped) {
                return@verifyPin
            } else if (response.codeNotReady != null) {
                log(TAG, "waitForCode: code_not_ready: delay=" + response.codeNotReady!!.pollInterval)
                // With pollInterval 5, retryDelay becomes 5 and the next poll starts 5000 ms
                // later; the stored value also sets later timeout and rate-limit waits.
                retryDelay = response.codeNotReady!!.pollInterval
                scheduleOnce(response.codeNotReady!!.pollInterval * 1000L) {
                    waitForCode(pinDetails)
                }
            } else if (response.responseCode == ResponseCode.TokenNotFound) {
                // Reset and get a new PIN
                this@RemotePinAuthenticator.fetchPin()
            } else if (response.rateLimit != null) {
                // A pollInterval of zero or less falls back to retryDelay: with interval 0 and
                // retryDelay 5, the next poll starts 5000 ms later.
                val delay =
                    if (response.rateLimit!!.pollInterval > 0) response.rateLimit!!.pollInterval else retryDelay
                log(TAG, "waitForCode: rate_limited: delay=$delay")
                scheduleOnce(delay * 1000L) {
                    waitForCode(pinDetails)
                }
            } else if (error != null) {
                // error is consulted only when no part of the response matched; if error is also
                // null, no branch runs and polling ends with no callback.
                if (error is HttpRequestTimeoutException) {
                    // If we get a timeout, wait for one retry period before trying again
                    log(TAG, "waitForCode: timeout: delay=$retryDelay")
                    scheduleOnce(retryDelay * 1000L) {
                        waitForCode(pinDetails)
                    }
                } else {
                    log(TAG, "waitForCode: error: error=$error")
                    // Any error other than a timeout ends polling and goes to errorCallback on the
                    // thread that delivered this response.
                    errorCallback(error)
                }
            }
        }
    }

    // Carries the settings for one request, with timeout in seconds. invoke builds an
    // HttpStatement, streams the body to PinBodyReader, and sends anything that escapes the
    // reader's own handlers to PinFetchErrorReporter on Main.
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
            try {
                val httpClient = NetworkConfig.httpClient

                val statement = httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(this@PinFetchRequest.url)

                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }

                    this@PinFetchRequest.body?.let {
                        // Content-Type is only set together with a body, so a null body sends
                        // neither.
                        header("Content-Type", "application/json")
                        this.body = it
                    }

                    timeout {
                        // 5.0 seconds becomes 5000 ms; toLong drops any fraction of a millisecond.
                        requestTimeoutMillis = (this@PinFetchRequest.timeout * 1000).toLong()
                    }
                }

                // The body is read inside execute, so the stream stays open while it is parsed and
                // is released once the block returns.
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
                // receive sits outside the try, so a failure here goes to PinFetchRequest's catch
                // instead of the handlers below.
                val responseChannel = response.receive<ByteReadChannel>()

                try {
                    // Parsing runs on Default, and each kind of failure is reported on Main. A
                    // Moshi JsonDataException is logged, a Gson JsonParseException and any other
                    // Throwable each go to their own reporter, with the two specific types caught
                    // before Throwable.
                    withContext(Dispatchers.Default) {
                        authenticator.run {
                            fetchPinCoroutine(responseChannel, moshi, response)
                        }
                    }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) {
                        authenticator.run {
                            logParseErrorCoroutine(verb, uri, e)
                        }
                    }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) {
                        authenticator.run {
                            reportParseErrorCoroutine(e)
                        }
                    }
                } catch (t: Throwable) {
                    withContext(Dispatchers.Main) {
                        authenticator.run {
                            reportErrorCoroutine(t)
                        }
                    }
                }
            }
        }

        private class PinFetchErrorReporter(
            private val error: Throwable?,
            private val authenticator: RemotePinAuthenticator
        ) {
            /**
             * A null error does nothing. Otherwise invoke launches FetchPinErrorHandler in a new
             * IO scope and returns without waiting for it.
             */
            suspend operator fun invoke() {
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
         * Runs on the Timer thread; fetchPin only launches a coroutine, so the thread is not held.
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

    // Each call creates a Timer with its own thread. It returns the wrapper from cancellingTimer,
    // so cancelling the result also ends that thread.
    internal class PinTimerScheduler(private val authenticator: RemotePinAuthenticator) {
        operator fun invoke(): TimerTask {
            val timer = Timer()
            // retryDelay is read when scheduling, so the default 2 gives 2000 ms, and later
            // changes affect only timers scheduled afterwards.
            val timeMsec = authenticator.run {
                retryDelay * 1000L
            }

            val task = cancellingTimer(timer, PinRefreshTask(authenticator))
            timer.schedule(task, timeMsec)
            return task
        }
    }

    internal class PinRetryScheduler(private val authenticator: RemotePinAuthenticator) {
        operator fun invoke(): TimerTask {
            val timer = Timer()
            // Works the same way for PinRetryTask: with retryDelay 3, the task runs after 3000 ms.
            val timeMsec = authenticator.run {
                retryDelay * 1000L
            }
            val task = cancellingTimer(timer, PinRetryTask(authenticator))
            timer.schedule(task, timeMsec)
            return task
        }
    }

    internal class PinErrorReporter(
        private val authenticator: RemotePinAuthenticator,
        private val error: Throwable
    ) {
        /**
         * Calls errorCallback on whatever dispatcher the caller is using; nothing here switches
         * context.
         */
        suspend operator fun invoke() {
            authenticator.errorCallback(error)
        }
    }
}

// Runs action once after delayMs on a Timer of its own, whose thread ends once the action has run.
internal fun scheduleOnce(delayMs: Long, action: () -> Unit) {
    val timer = Timer()
    timer.schedule(delayMs) {
        // Cancelling from inside the running task lets this run finish while no further task can
        // start, so the thread exits after action returns.
        timer.cancel()
        action()
    }
}

private fun cancellingTimer(timer: Timer, task: TimerTask): TimerTask = object : TimerTask() {
    override fun run() {
        // The timer is cancelled before the wrapped task runs, so its thread stops once the run
        // ends.
        timer.cancel()
        task.run()
    }

    override fun cancel(): Boolean {
        // Returns true only if this wrapper was scheduled and had not run yet; the timer is
        // cancelled in either case.
        val cancelled = super.cancel()
        timer.cancel()
        return cancelled
    }
}
