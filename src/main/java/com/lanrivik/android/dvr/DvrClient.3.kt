package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.log
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.features.ResponseException
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DvrClient {

    // Fetches a group. A 404 clears and drops the cached group; other failures are logged.
    private suspend fun refreshGroupRequest(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String,
        id: String,
        callback: (() -> Unit)?
    ) {
        try {
            val httpClient = NetworkConfig.getHttpClient()
            val statement: HttpStatement = httpClient.request {
                method = HttpMethod.parse(verb)
                url(url)
                if (acceptHeader) {
                    header("Accept", "application/json")
                }
                // Content-Type is sent only when there is a body.
                body?.also {
                    header("Content-Type", "application/json")
                    this.body = it
                }
                timeout {
                    i(5_000L)
                    // The timeout is in seconds and converted to whole milliseconds, e.g. 2.5
                    // gives 2500.
                    j((timeout * 1_000L).toLong())
                    k((timeout * 1_000L).toLong())
                }
            }
            statement.execute { response ->
                val channel = response.receive<ByteReadChannel>()
                try {
                    withContext(Dispatchers.a()) {
                        readGroup(channel, moshi, response, id, callback)
                    }
                } catch (e: JsonDataException) {
                    withContext(Dispatchers.Main) {
                        onJsonDataError(verb, uri, e, id, callback)
                    }
                } catch (e: JsonParseException) {
                    withContext(Dispatchers.Main) {
                        onJsonParseError(e, id, callback)
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main) {
                        // On a 404 the cached group is emptied before it is removed, so any code
                        // still holding this object sees no ids and a zero count. Every error path
                        // then runs the callback on the main thread.
                        if (e is ResponseException && e.response?.status?.value == 404) {
                            val group = groups[id]
                            if (group != null) {
                                group.ids = emptyArray()
                                group.count = 0
                            }
                            groups.remove(id)
                        } else {
                            log(tag, "Group $id error: $e")
                        }
                        callback?.invoke()
                    }
                }
            }
        } catch (e: Throwable) {
            // Failures outside response reading, such as building the request, connecting or a
            // status error from execute, get the same 404 and logging handling as the inner catch.
            withContext(Dispatchers.Main) {
                if (e is ResponseException && e.response?.status?.value == 404) {
                    val group = groups[id]
                    if (group != null) {
                        group.ids = emptyArray()
                        group.count = 0
                    }
                    groups.remove(id)
                } else {
                    log(tag, "Group $id error: $e")
                }
                callback?.invoke()
            }
        }
    }
}
