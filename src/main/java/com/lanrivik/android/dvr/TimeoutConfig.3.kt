package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

/**
 * Connect is fixed at 5000 ms; a timeout of 2.5 gives 2500 ms socket and request limits.
 */
class TimeoutConfig(val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    fun configureTimeouts(timeoutBuilder: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        timeoutBuilder.connectTimeoutMillis = 5000
        // toLong truncates, so 0.0009 seconds becomes 0.
        timeoutBuilder.socketTimeoutMillis = (timeout * 1000.0).toLong()
        timeoutBuilder.requestTimeoutMillis = (timeout * 1000.0).toLong()
    }

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        return configureTimeouts(config)
    }

}
