/*
 * Configures Ktor HttpTimeout with a fixed 5-second connect timeout and request and socket
 * timeouts taken from timeout in seconds; invoke and applyTimeouts set the same values.
 */
package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigurer(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 5000
        // Seconds convert to milliseconds with truncation, so 2.5 gives 2500.
        config.requestTimeoutMillis = (timeout * 1000).toLong()
        config.socketTimeoutMillis = (timeout * 1000).toLong()
    }

    fun applyTimeouts(timeoutBuilder: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        timeoutBuilder.apply {
            connectTimeoutMillis = 5000L
            requestTimeoutMillis = (timeout * 1000).toLong()
            socketTimeoutMillis = (timeout * 1000).toLong()
        }
    }
}
