/*
 * Copies diagnostic streams into temporary files in the app cache, gzipping them when the entity
 * asks for it, and records each entity's metadata in a pending help request. Submitting posts that
 * request as JSON and gets back a response naming the entities to upload, each with a signed URL.
 * Each stored file is then sent with a PUT on a worker thread, and the response is posted back to
 * the completion endpoint. The entities map and the request's entity list are filled together, so
 * files must be stored before submit, and close deletes the staged files.
 */
package com.lanrivik.android.util

import android.content.Context
import android.util.Log
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.lanrivik.android.util.moshi as moshiClient
import com.squareup.moshi.JsonDataException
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
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

/**
 * Collects diagnostic files and uploads them to the help service.
 */
class DiagnosticSubmitter(private val context: Context, deviceIdentifier: String, authUsername: String?) : AutoCloseable {

    /**
     * Read from AppSettings, with a fallback when the key is unset; submitResponse appends
     * "/completed" to this base.
     */
    private var helpUrl = AppSettings.getString("diagnostics.help_url", "https://diagnostics.example/help")

    /**
     * Accumulates entities and related devices, and is serialized only when submitRequest runs, so
     * anything added after that is not sent.
     */
    private val request: HelpRequest = HelpRequest(deviceIdentifier, "apk", authUsername)
    /**
     * Keyed by entity name, so a second file stored under the same name replaces the first in this
     * map.
     */
    val entities: HashMap<String, DiagnosticEntity> = HashMap()

    fun storeDiagnostic(input: InputStream, entity: HelpRequestEntity) {
        val file = File.createTempFile("channels-diagnostics", "", context.cacheDir)
        // Extra cleanup on JVM exit; close deletes these files directly.
        file.deleteOnExit()
        file.outputStream().use { output ->
            if (entity.contentEncoding == "gzip") {
                GZIPOutputStream(output).use { gzip ->
                    input.copyTo(gzip)
                }
            } else {
                input.copyTo(output)
            }
        }
        // Read after the streams are closed, so it is the on-disk size: a 10 KB log compressed to
        // 2 KB records 2048.
        entity.contentLength = file.length()
        entities[entity.name] = DiagnosticEntity(file, entity)
        // Puts the metadata into the JSON body, which is how the service learns which entities to
        // request.
        request.entities.add(entity)
    }

    fun addRelatedDevice(deviceIdentifier: String, deviceType: String) {
        request.relatedDevices.add(HelpRequestRelatedDevices(deviceIdentifier, deviceType))
    }

    /**
     * After close, uploadEntities finds no local files and skips every response entity.
     */
    override fun close() {
        for (entity in entities.values) {
            entity.file.delete()
        }
        entities.clear()
    }

    /**
     * Request errors reach the callback on Main, upload failures arrive on the worker thread, and
     * the final identifier comes through submitResponse's Main-thread callback.
     */
    fun submit(callback: (String?, Throwable?) -> Unit) {
        submitRequest { helpResponse, error ->
            if (error != null) {
                callback(null, error); return@submitRequest
            }
            // The uploads use blocking HttpURLConnection I/O, so they run off the Main thread that
            // delivered the response.
            thread(start = true) {
                try {
                    uploadEntities(helpResponse, callback)
                } catch (e: Exception) {
                    callback(null, e)
                }
            }
        }
    }

    /**
     * The body is fixed at this point from the current request contents.
     */
    fun submitRequest(callback: (HelpResponse?, Throwable?) -> Unit) {
        val body = moshiClient.adapter(HelpRequest::class.java).toJson(request).toByteArray()
        performRequest(
            verb = methodName(1),
            uri = helpUrl,
            body = body,
            acceptHeader = false,
            timeout = 30.0,
            moshi = true,
            type = HelpResponse::class.java,
            callback = callback
        )
    }

    /**
     * Echoes the received response back to the completion endpoint; uploadEntities ignores the
     * returned map and checks only for an error.
     */
    fun submitResponse(helpResponse: HelpResponse, callback: (Map<String, Any>?, Throwable?) -> Unit) {
        val body = moshiClient.adapter(HelpResponse::class.java).toJson(helpResponse).toByteArray()
        @Suppress("UNCHECKED_CAST")
        performRequest(
            verb = methodName(1),
            uri = "$helpUrl/completed",
            body = body,
            acceptHeader = false,
            timeout = 30.0,
            moshi = true,
            type = Map::class.java as Class<Map<String, Any>>,
            callback = callback
        )
    }

    private fun uploadEntities(helpResponse: HelpResponse?, callback: (String?, Throwable?) -> Unit) {
        Log.i("diag", "helpResponse: $helpResponse")
        if (helpResponse == null) return
        for (responseEntity in helpResponse.entities) {
            // Matching is by name, and response entities with no stored file are skipped.
            val entity = entities[responseEntity.name] ?: continue
            val url = URL(responseEntity.signedURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            // Streams with a known length instead of buffering the whole body; the length is the
            // stored, possibly compressed size, which fits the Content-Encoding header below.
            entity.entity.contentLength?.let { connection.setFixedLengthStreamingMode(it) }
            connection.setRequestProperty("Content-Type", entity.entity.contentType)
            entity.entity.contentEncoding?.let { connection.setRequestProperty("Content-Encoding", it) }
            entity.file.inputStream().buffered().use { input ->
                connection.outputStream.buffered().use { output ->
                    input.copyTo(output)
                }
            }
            // Reading responseCode after the body is written waits for the server's reply.
            Log.i("diag", "Uploading ${responseEntity.signedURL} responded with ${connection.responseCode}")
            // Only 2xx counts as success, so 204 continues while 304 aborts.
            if (connection.responseCode in 200..299) {
                connection.disconnect()
                continue
            }
            // A failed upload stops all uploads and reports a ServerError, carrying the error body
            // when there is one.
            connection.errorStream?.use { inputStream ->
                val headers = mutableListOf<Header>()
                // Each value of a multi-valued header becomes its own Volley Header.
                for ((name, values) in connection.headerFields) {
                    for (value in values) {
                        headers.add(Header(name, value))
                    }
                }
                // The arguments are the status, the error body bytes, the not-modified flag, a
                // zero network time and the headers.
                val networkResponse = NetworkResponse(
                    connection.responseCode,
                    inputStream.readBytes(),
                    true, 0L, headers
                )
                callback(null, ServerError(networkResponse))
                connection.disconnect()
                return
            }
            // When there is no error body, the ServerError carries no response.
            connection.disconnect()
            callback(null, ServerError())
            return
        }
        // Reached only once every matching upload has returned 2xx.
        submitResponse(helpResponse) { _, submissionError ->
            if (submissionError != null) {
                callback(null, submissionError)
            } else {
                callback(helpResponse.submissionIdentifier, null)
            }
        }
    }

    /**
     * Builds a Ktor request, parses the JSON reply into type with Moshi or Gson, and calls the
     * callback on Main for both results and errors.
     */
    private fun <T> performRequest(
        verb: String,
        uri: String,
        body: ByteArray?,
        acceptHeader: Boolean,
        timeout: Double,
        moshi: Boolean,
        type: Class<T>,
        callback: (T?, Throwable?) -> Unit
    ) {
        // This scope is created per call, so nothing cancels it when the caller goes away.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val client = httpClient
                val statement = client.request<HttpStatement> {
                    method = HttpMethod.parse(verb)
                    url(uri)
                    // Both callers pass false, so no Accept header is sent.
                    if (acceptHeader) header("Accept", "application/json")
                    if (body != null) {
                        header("Content-Type", "application/json")
                        this.body = body
                    }
                    this.timeout {
                        connectTimeoutMillis = 5000L
                        // The timeout is in seconds: 30.0 becomes 30000 ms for both the request
                        // and socket limits.
                        requestTimeoutMillis = (timeout * 1000L).toLong()
                        socketTimeoutMillis = (timeout * 1000L).toLong()
                    }
                }
                // The body channel is valid only inside this block, so parsing has to finish here.
                statement.execute { response ->
                    val channel = response.receive<ByteReadChannel>()
                    try {
                        withContext(Dispatchers.Default) {
                            // Reading the stream blocks, so it runs on IO.
                            val json = withContext(Dispatchers.IO) {
                                val stream = channel.toInputStream()
                                if (moshi) {
                                    moshiClient.adapter(type).fromJson(stream.source().buffer())
                                } else {
                                    // This path decodes with the response charset, falling back to
                                    // UTF-8, through a 128 KiB buffer; both callers choose Moshi.
                                    Gson().fromJson(
                                        channel.toInputStream()
                                            .reader(response.charset() ?: Charsets.UTF_8)
                                            .buffered(131072),
                                        type
                                    )
                                }
                            }
                            withContext(Dispatchers.Main) { callback(json, null) }
                        }
                    } catch (e: JsonDataException) {
                        // A Moshi data mismatch is logged and passed on unchanged, while a Gson
                        // JsonParseException is wrapped in Volley's ParseError.
                        withContext(Dispatchers.Main) {
                            logError("HTTP", "parse error during $verb $uri", e)
                            callback(null, e)
                        }
                    } catch (e: JsonParseException) {
                        withContext(Dispatchers.Main) { callback(null, ParseError(e)) }
                    } catch (e: Throwable) {
                        withContext(Dispatchers.Main) { callback(null, e) }
                    }
                }
            } catch (e: Throwable) {
                // Catches failures in building or executing the request, such as timeouts and
                // connection errors.
                withContext(Dispatchers.Main) { callback(null, e) }
            }
        }
    }
}
