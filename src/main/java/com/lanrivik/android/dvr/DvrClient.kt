package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logError
import com.lanrivik.android.util.reportError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import e.a.a.e.c_2
import e.a.a.e.g_2
import io.ktor.client.features.n.b_2
import io.ktor.http.r
import io.ktor.utils.io.h_2
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DvrClient {
    class DeleteGroupRequest {
        class HttpStatementTypeToken : io.ktor.client.call.g_2<g_2>()
        class ByteChannelTypeToken : io.ktor.client.call.g_2<h_2>()

        class ParseGroupJson(
            private val channel: h_2,
            private val moshi: Boolean,
            private val response: c_2
        ) {
            suspend operator fun invoke(): Group? {
                val stream = io.ktor.utils.io.x.a.b_2.d(channel)
                // The flag picks the parser. Both branches read the response body and yield a
                // Group, or null.
                return if (moshi) {
                    NetworkConfig.moshi.c(Group::class.java).c(j.p.b(j.p.e(stream)))
                } else {
                    val gson = Gson()
                    val readerStream = io.ktor.utils.io.x.a.b_2.d(channel)
                    // Falls back to UTF-8 when the response declares no charset.
                    val charset = r.a(response) ?: Charsets.UTF_8
                    // 131072 chars is a 128 KiB read buffer.
                    gson.fromJson(BufferedReader(InputStreamReader(readerStream, charset), 131072), Group::class.java)
                }
            }
        }
        class RemoveGroupAndNotify(
            private val json: Any?,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                // the parsed body is only type-checked; the requested group is the one removed
                json as Group?
                dvrClient.groupMap.remove(group.id)
                // The Group object is also emptied in place, so holders of this instance see no
                // unwatched items and no files even after it leaves the map.
                group.numUnwatched = 0
                group.fileIds = emptyArray()
                d.b.a.a.e.d(
                    GroupUpdatedEvent(
                        group.id,
                        true
                    )
                )
                callback?.invoke()
            }
        }

        class DeleteGroupContinuation(
            private val channel: h_2,
            private val moshi: Boolean,
            private val response: c_2,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                // Parsing runs on the IO dispatcher. The map update, event and callback below run
                // on Main, so they are only touched from the main thread.
                val json = withContext(Dispatchers.IO) {
                    ParseGroupJson(channel, moshi, response).invoke()
                }

                withContext(Dispatchers.Main) {
                    RemoveGroupAndNotify(json, dvrClient, group, callback).invoke()
                }
            }
        }

        class DeleteGroupParseErrorHandler(
            private val e: JsonParseException,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            /**
             * A malformed body is only reported: the group stays in the map and the callback is
             * never invoked.
             */
            suspend operator fun invoke() {
                val err = ParseError(e)
                reportError(dvrClient.tag, "Group delete error: $err")
            }
        }

        class DeleteGroupJsonErrorHandler(
            private val verb: String,
            private val uri: String,
            private val e: JsonDataException?,
            private val dvrClient: DvrClient,
            private val group: Group,
            private val callback: (() -> Unit)?
        ) {
            suspend operator fun invoke() {
                logError("HTTP", "parse error during $verb $uri", e)

                // With an exception the delete is only reported and the callback is skipped.
                // Without one, the group is removed exactly as on a successful parse.
                if (e != null) {
                    reportError(dvrClient.tag, "Group delete error: $e")
                } else {
                    dvrClient.groupMap.remove(group.id)
                    group.numUnwatched = 0
                    group.fileIds = emptyArray()
                    d.b.a.a.e.d(
                        GroupUpdatedEvent(
                            group.id,
                            true
                        )
                    )
                    callback?.invoke()
                }
            }
        }

        class TimeoutConfigurator(private val timeoutSeconds: Double) :
            (b_2) -> Unit {
            /**
             * One timeout is fixed at 5000 ms. The other two scale from seconds, e.g. 2.5 s gives
             * 2500 ms.
             */
            override fun invoke(config: b_2) {
                config.let { timeouts ->
                    timeouts.i(5000L)
                    timeouts.j((timeoutSeconds * 1000).toLong())
                    timeouts.k((timeoutSeconds * 1000).toLong())
                }
            }
        }
    }

    class RefreshUpNextRequest(
        private val verb: String,
        private val url: String,
        private val acceptHeader: Boolean,
        private val body: ByteArray?,
        private val timeout: Double,
        private val moshi: Boolean,
        private val uri: String,
        private val dvrClient: DvrClient,
        private val callback: (() -> Unit)?
    ) {
        /**
         * Any Throwable from building or running the request goes to UpNextErrorHandler on Main
         * instead of propagating.
         */
        suspend operator fun invoke() {
            try {
                val request = NetworkConfig.httpClient.let { httpClient ->
                    e.a.a.d.c_2().apply {
                        k(io.ktor.http.s.i.h(verb))
                        e.a.a.d.e_2.c(this, url)

                        // Accept is only sent when the caller asks for JSON back.
                        if (acceptHeader) {
                            e.a.a.d.i_2.a(
                                this,
                                "Accept",
                                "application/json"
                            )
                        }

                        // Content-Type is only set when there is a body to send.
                        body?.let {
                            e.a.a.d.i_2.a(
                                this,
                                "Content-Type",
                                "application/json"
                            )
                            h(it)
                        }
                        io.ktor.client.features.o.d(
                            this,
                            TimeoutConfig(this@RefreshUpNextRequest.timeout)
                        )
                    }.let { builder ->
                        g_2(builder, httpClient)
                    }
                }

                request.d(
                    UpNextRequestJob(
                        this@RefreshUpNextRequest.moshi,
                        this@RefreshUpNextRequest.verb,
                        this@RefreshUpNextRequest.uri,
                        this@RefreshUpNextRequest.dvrClient,
                        this@RefreshUpNextRequest.callback
                    )
                )
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    UpNextErrorHandler(
                        e,
                        this@RefreshUpNextRequest.dvrClient,
                        this@RefreshUpNextRequest.callback
                    ).invoke()
                }
            }
        }
    }

}
