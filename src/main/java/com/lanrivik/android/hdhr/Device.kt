package com.lanrivik.android.hdhr

import com.android.volley.ParseError
import com.lanrivik.android.util.httpClient
import com.lanrivik.android.util.logError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import io.ktor.client.call.receive
import io.ktor.client.features.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.charset
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class Device {

    /**
     * Callers receive results and errors on the main thread, and parsing runs off it.
     */
    protected inline fun <reified T : Any> makeGsonRequest(
        verb: String,
        url: String,
        acceptHeader: Boolean,
        body: ByteArray?,
        timeout: Double,
        moshi: Boolean,
        crossinline callback: (T?, Throwable?) -> Unit,
        uri: String) {
        GlobalScope.launch {
            try {
                httpClient.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(url)

                    if (acceptHeader) header(HttpHeaders.Accept, "application/json")

                    if (body != null) {
                        header(HttpHeaders.ContentType, "application/json")
                        this.body = body
                    }

                    // The timeout is given in seconds, so 2.5 becomes 2500 ms for the whole
                    // request.
                    timeout { requestTimeoutMillis = (timeout * 1000).toLong() }
                }.execute { response ->
                    val channel: ByteReadChannel = response.receive()
                    try {
                        withContext(Dispatchers.Default) {
                            val result = withContext(Dispatchers.IO) {
                                // Uses the charset from the response Content-Type, or UTF-8 when
                                // none is given.
                                val text = channel.toInputStream().reader(response.charset() ?: Charsets.UTF_8).readText()
                                if (moshi) Moshi.Builder().build().adapter(T::class.java).fromJson(text)
                                else Gson().fromJson(text, T::class.java)
                            }
                            withContext(Dispatchers.Main) { callback(result, null) }
                        }
                    } catch (e: JsonDataException) {
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $uri", e)
                            callback(null, e)
                        }
                    } catch (e: JsonParseException) {
                        // Gson failures reach the callback wrapped as a Volley ParseError, while
                        // Moshi failures arrive unwrapped and are logged with the uri.
                        withContext(Dispatchers.Main) { callback(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { callback(null, e) }
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    callback(null, e)
                }
            }
        }
    }
}
