package com.lanrivik.android.dvr

import android.os.ConditionVariable
import com.lanrivik.android.hdhr.Device
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.GuideUpdateState
import com.google.gson.Gson
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Okio
import java.io.InputStreamReader

class DvrClient {

    // region Commands

    fun deleteRule(ruleId: String, callback: (() -> Unit)? = null) {
        val request = DeleteRuleRequest("POST", "scheduled/remove.py",
            moshi = false,
            body = null,
            acceptHeader = false,
            timeout = 5.0,
            client = this,
            callback = callback
        )

        // The request runs on a background coroutine, so this returns at once. The callback comes
        // later on the main thread.
        GlobalScope.launch {
            request.run()
        }
    }

    fun emptyTrash(callback: (() -> Unit)? = null) {
        // Wrapping the callback means EmptyTrashRequest always gets a non-null lambda, even when
        // the caller passes none.
        val request = EmptyTrashRequest("POST", "dvr/jobs/purge", moshi = true,
            timeout = 5.0,
            client = this,
            callback = { callback?.invoke() }
        )

        GlobalScope.launch {
            request.run()
        }
    }

    // endregion

    private class ClearTrashCoroutine(private val json: Boolean?, private val client: DvrClient, private val callback: (() -> Unit)?) {
        fun run() {
            // This swaps in a new empty map instead of clearing the old one. It runs on the main
            // thread.
            client.deletedRecordings = LinkedHashMap()
            callback?.invoke()
        }
    }

    private class EmptyTrashRequest(
        private val verb: String,
        private val endpoint: String,
        private val moshi: Boolean,
        private val timeout: Double,
        private val client: DvrClient,
        private val callback: (() -> Unit)?
    ) {
        /**
         * On success or on any failure (timeout, HTTP error, parse error), the callback still runs
         * on the main thread. Deleted recordings are reset only on the success path.
         */
        suspend fun run() {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(client.url(endpoint))
                    timeout {
                        requestTimeoutMillis = 5000
                        // With timeout = 5.0, connect and socket limits are both 5000 ms. The
                        // overall request limit stays fixed at 5000 ms.
                        connectTimeoutMillis = (timeout * 1000).toLong()
                        socketTimeoutMillis = (timeout * 1000).toLong()
                    }
                }.execute { response ->
                    val channel = response.receive<ByteReadChannel>()

                    // Blocking stream reads and JSON parsing happen on the IO dispatcher, off the
                    // main thread.
                    val json = withContext(Dispatchers.IO) {
                        val stream = channel.toInputStream()
                        if (moshi) {
                            NetworkConfig.moshi.adapter(Boolean::class.javaObjectType).fromJson(Okio.buffer(Okio.source(stream)))
                        } else {
                            Gson().fromJson(
                                InputStreamReader(channel.toInputStream(), response.charset() ?: Charsets.UTF_8).buffered(131072),
                                Boolean::class.javaObjectType
                            )
                        }
                    }

                    // Client state is changed and the callback is run on the main thread.
                    withContext(Dispatchers.Main) {
                        ClearTrashCoroutine(json, client, callback).run()
                    }
                }
            } catch (ex: Throwable) {
                withContext(Dispatchers.Main) {
                    callback?.invoke()
                }
            }
        }
    }

    private class ReloadAndOpenWait(private val client: DvrClient, private val fid: String, private val wait: ConditionVariable) {
        /**
         * The setting is applied before the condition variable opens, so a thread blocked on it
         * resumes only after applySetting returns.
         */
        fun reloadAndOpen() {
            client.applySetting(fid)
            wait.open()
        }
    }

    private class OpenWaitFourth(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class OpenWaitThird(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class OpenWaitSecond(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class OpenWaitFirst(private val wait: ConditionVariable) {
        fun open() = wait.open()
    }

    private class PostRefreshLambda {
        fun postRefresh() {
            d.b.a.a.e.d(GuideUpdateState(true))
        }
    }

    private class NoOpLambda {
        fun doNothing() {
            // no operation
        }
    }

    private class DeviceEventLambdaB {
        fun postDeviceEventB(device: Device) {
            d.b.a.a.e.d(DeviceUpdateEvent(true))
        }
    }

    private class DeviceEventLambda {
        fun postDeviceEvent(device: Device) {
            d.b.a.a.e.d(DeviceUpdateEvent(true))
        }
    }

    private class DeleteRuleRequest(
        private val verb: String,
        private val endpoint: String,
        private val moshi: Boolean,
        private val body: ByteArray?,
        private val acceptHeader: Boolean,
        private val timeout: Double,
        private val client: DvrClient,
        private val callback: (() -> Unit)?
    ) {
        suspend fun run() {
            try {
                NetworkConfig.getHttpClient().request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(client.url(endpoint))

                    if (acceptHeader) {
                        header("Accept", "application/json")
                    }

                    // The qualified this is needed because the request builder has its own body
                    // property. An unqualified name would refer to the builder's body.
                    if (this@DeleteRuleRequest.body != null) {
                        header("Content-Type", "application/json")
                        body = this@DeleteRuleRequest.body
                    }

                    timeout {
                        requestTimeoutMillis = 5000
                        connectTimeoutMillis = (timeout * 1000).toLong()
                        socketTimeoutMillis = (timeout * 1000).toLong()
                    }
                }.execute {
                    // The response body is never read. Only the completion of the call matters
                    // here.
                    withContext(Dispatchers.Main) {
                        callback?.invoke()
                    }
                }
            } catch (ex: Throwable) {
                withContext(Dispatchers.Main) {
                    callback?.invoke()
                }
            }
        }
    }

}
