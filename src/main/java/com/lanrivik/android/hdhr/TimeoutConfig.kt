/*
 * Function object for ktor's timeout block. It sets a fixed 5000 ms connect timeout and converts
 * the request and socket timeouts from seconds, so 2.5 becomes 2500 ms, with fractions of a
 * millisecond truncated.
 */
package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfig(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    private fun configureTimeout(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.apply {
            connectTimeoutMillis = 5000L
            requestTimeoutMillis = (timeout * 1000L).toLong()
            socketTimeoutMillis = (timeout * 1000L).toLong()
        }
    }

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configureTimeout(config)
    }
}
