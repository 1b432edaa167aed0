/*
 * Sends one HTTP request built from the given verb, URL, optional JSON body and timeout, then
 * streams the response body and decodes it as a JSON list of Group with Moshi or Gson, depending
 * on the flag. Decoding runs on Dispatchers.Default, and the callback runs on Dispatchers.Main.
 * Any failure is logged under the client's tag and reported to the callback as an empty list, so
 * callers never see an exception.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import com.lanrivik.android.util.logDebug
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Types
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
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

/**
 * The uri argument appears only in the log line for Moshi data errors, and client supplies only
 * the log tag.
 */
internal suspend fun browseGroupsRequest(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        uri: String,
        client: DvrClient,
        callback: (List<Group>) -> Unit
) {
    try {
        // Requesting an HttpStatement sends nothing yet; the call happens in execute below, so the
        // body can be streamed instead of buffered whole.
        val statement = NetworkConfig.getHttpClient().request<HttpStatement> {
            method = HttpMethod.parse(verb)
            url(url)
            if (acceptHeader) header("Accept", "application/json")
            // A null body sends no payload and no Content-Type header.
            body?.let {
                header("Content-Type", "application/json")
                this.body = it
            }
            // For example, a timeout of 2.5 gives 2500 ms request and socket limits, while the
            // connect limit stays at 5000 ms.
            timeout(RequestTimeoutConfig(timeout))
        }
        // The response stays open only while this block runs, so the channel must be fully read
        // inside it.
        statement.execute { response ->
            val channel = response.receive<ByteReadChannel>()
            try {
                withContext(Dispatchers.Default) {
                    // Decode the group list off the main thread, then deliver it on the main thread
                    val groupsType = Types.newParameterizedType(List::class.java, Group::class.java)
                    // Moshi reads the raw bytes through an Okio buffer, while Gson needs a Reader,
                    // so only the Gson branch looks up the charset.
                    val groups: List<Group>? = if (moshi) {
                        NetworkConfig.getMoshi().adapter<List<Group>>(groupsType)
                                .fromJson(channel.toInputStream().source().buffer())
                    } else {
                        // A response whose Content-Type has no charset is read as UTF-8.
                        val charset = response.charset() ?: Charsets.UTF_8
                        Gson().fromJson<List<Group>>(channel.toInputStream().reader(charset).buffered(131072), groupsType)
                    }
                    withContext(Dispatchers.Main) {
                        // A body that is the JSON literal null decodes to null and is delivered as
                        // an empty list.
                        callback(groups ?: emptyList())
                    }
                }
            } catch (e: JsonDataException) {
                // Moshi data errors log the verb and uri; Gson parse errors and any other failure
                // log a generic message.
                withContext(Dispatchers.Main) {
                    logDebug(client.tag, "$verb $uri: $e")
                    callback(emptyList())
                }
            } catch (e: JsonParseException) {
                withContext(Dispatchers.Main) {
                    logDebug(client.tag, "Group browse error: $e")
                    callback(emptyList())
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    logDebug(client.tag, "Group browse error: $e")
                    callback(emptyList())
                }
            }
        }
    } catch (e: Throwable) {
        // Catches failures raised while sending or executing the request, such as connection or
        // timeout errors.
        withContext(Dispatchers.Main) {
            logDebug(client.tag, "Group browse error: $e")
            callback(emptyList())
        }
    }
}
