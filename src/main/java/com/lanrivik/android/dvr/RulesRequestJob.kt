package com.lanrivik.android.dvr

import com.lanrivik.android.util.NetworkConfig
import e.a.a.d.c_2
import e.a.a.d.e_2
import e.a.a.d.i_2
import io.ktor.client.features.o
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
        // Covers building, sending and handling the request, so the callback still fires on any
        // failure.
        try {
            val httpClient = NetworkConfig.getHttpClient()
            val requestBuilder = c_2().apply {
                k(HttpMethod.h(verb))
                e_2.c(this, url)

                if (acceptHeader) {
                    i_2.a(this, "Accept", "application/json")
                }

                // Content-Type is only set when there is a body, so requests without a body carry
                // no JSON content header.
                body?.let {
                    i_2.a(this, "Content-Type", "application/json")
                    h(it)
                }

                o.d(this, TimeoutConfigurer(timeout))
            }

            val httpStatement = HttpStatement(requestBuilder, httpClient)
            val handler = RulesResponseHandler(moshi, verb, uri, client, callback)
            // Exceptions from the handler surface here and fall into the catch below.
            httpStatement.d { handler.handle(it) }
        } catch (e: Throwable) {
            RulesParseErrorReporter(e, client, callback).report()
        }
    }
}
