package com.lanrivik.android.dvr

import android.net.Uri
import com.android.volley.Request
import com.lanrivik.android.util.log
import com.lanrivik.android.util.methodName
import io.ktor.client.features.HttpRequestTimeoutException
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs PIN pairing: fetch a PIN, then poll verify until a code is ready, an error ends it, or
 * stop() is called. Callbacks may run on the main thread, Timer threads or IO threads.
 */
class
RemotePinAuthenticator(
    private val baseUrl: String,
    val pinCallback: (FetchPinResponse) -> Unit,
    val codeCallback: (VerifyPinCodeReadyResponse) -> Unit,
    val errorCallback: (Throwable) -> Unit
) {
    internal val TAG = "RemotePinAuthenticator"

    // Volatile because it is read from Timer threads. Only halts polling when no code is ready
    // yet; a ready code is still delivered after stop().
    @Volatile private var stopped = false
    val isStopped: Boolean
        get() = stopped

    // Seconds. Fallback wait for timeouts and for rate limits without a positive delay.
    @Volatile var retryDelay: Int = 2

    fun fetchPin()
    {
        val url = "$baseUrl/dvr/auth/pin/fetch"
        val method = methodName(Request.Method.POST)

        CoroutineScope(Dispatchers.Main).launch {
            fetchPinExtract(method, url, false, null, 5.0, true, url, this@RemotePinAuthenticator)
        }
    }

    fun verifyPin(pinDetails: FetchPinResponse, callback: (VerifyPinResponse, Throwable?) -> Unit)
    {
        val uri = "$baseUrl/dvr/auth/pin/verify"
        // The token goes in the query string of the POST, not the body.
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
            verifyPinExtract(method, url, false, null, 5.0, true, uri, callback)
        }
    }

    fun retryFetchPin() {
        fetchPin()
    }

    fun stop() {
        stopped = true
    }

    fun waitForCode(pinDetails: FetchPinResponse) {
        // Branch order matters: codeReady wins even after stop. A response matching no branch and
        // carrying no error ends polling silently.
        verifyPin(pinDetails) { response, error ->
            if (response.codeReady != null) {
                log(TAG, "waitForCode: code_ready: server=" + response.codeReady!!.server)
                codeCallback(response.codeReady!!)
            } else if (isStopped) {
                return@verifyPin
            } else if (response.codeNotReady != null) {
                log(TAG, "waitForCode: code_not_ready: delay=" + response.codeNotReady!!.delay)
                retryDelay = response.codeNotReady!!.delay
                // Each retry schedules a fresh Timer; a delay of 3 waits 3000 ms.
                Timer().schedule(response.codeNotReady!!.delay * 1000L) {
                    waitForCode(pinDetails)
                }
            } else if (response.responseCode == ResponseCode.TokenNotFound) {
                // Reset and get a new PIN
                this@RemotePinAuthenticator.fetchPin()
            } else if (response.rateLimit != null) {
                // A delay of zero or less falls back to retryDelay, so 0 with retryDelay 2 waits 2
                // s.
                val delay =
                    if (response.rateLimit!!.delay > 0) response.rateLimit!!.delay else retryDelay
                log(TAG, "waitForCode: rate_limited: delay=$delay")
                Timer().schedule(delay * 1000L) {
                    waitForCode(pinDetails)
                }
            } else if (error != null) {
                // Only timeouts keep polling; any other error ends it through errorCallback.
                if (error is HttpRequestTimeoutException) {
                    // If we get a timeout, wait for one retry period before trying again
                    log(TAG, "waitForCode: timeout: delay=$retryDelay")
                    Timer().schedule(retryDelay * 1000L) {
                        waitForCode(pinDetails)
                    }
                } else {
                    log(TAG, "waitForCode: error: error=$error")
                    errorCallback(error)
                }
            }
        }
    }
}
