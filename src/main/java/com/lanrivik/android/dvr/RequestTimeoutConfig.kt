package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

/**
 * Sets a 5 second connect timeout and request and socket timeouts of [timeout] seconds.
 */
internal class RequestTimeoutConfig(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 5000L
        // Fractional seconds are kept down to whole milliseconds; for example, 2.5 gives 2500.
        config.requestTimeoutMillis = (timeout * 1000L).toLong()
        config.socketTimeoutMillis = (timeout * 1000L).toLong()
    }
}
