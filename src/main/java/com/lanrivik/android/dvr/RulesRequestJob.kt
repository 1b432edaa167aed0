/*
 * Builds one HTTP request for the rules priority update from the given verb, URL, optional JSON
 * body and timeout, then executes it and passes the response to RulesResponseHandler. Errors from
 * building or sending the request, or from reading the body channel in the handler, land in one
 * catch that reports them through RulesParseErrorReporter on the main dispatcher.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import io.ktor.client.features.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

/**
 * Outer launched body for `updateRulesPriority`: Builds and issues the HTTP
 * request. Any failure of the request itself is reported on the main
 * dispatcher.
 */
class RulesRequestJob(
    private val verb: String,
    private val url: String,
    private val acceptHeader: Boolean,
    private val body: ByteArray?,
    private val timeout: Double,
    private val moshi: Boolean,
    private val uri: String,
    private val client: Client,
    private val callback: (() -> Unit)?,
) {
    suspend fun run() {
        try {
            val httpClient = NetworkConfig.getHttpClient()
            val requestBuilder = HttpRequestBuilder().apply {
                method = HttpMethod.parse(verb)
                url(this@RulesRequestJob.url)

                if (acceptHeader) {
                    header("Accept", "application/json")
                }

                // A non-null body also sets the JSON Content-Type header; with a null body neither
                // is set.
                this@RulesRequestJob.body?.let {
                    header("Content-Type", "application/json")
                    body = it
                }

                timeout(TimeoutConfigurer(timeout))
            }

            val httpStatement = HttpStatement(requestBuilder, httpClient)
            val handler = RulesResponseHandler(moshi, verb, uri, client, callback)
            // The handler runs inside execute, so the response stays open while it reads the body
            // channel.
            httpStatement.execute { handler.handle(it) }
        } catch (e: Throwable) {
            RulesParseErrorReporter(e, client, callback).report()
        }
    }
}
