package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigurer(private val timeout: Double): Function1<HttpTimeout.HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(timeoutConfig: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        with(timeoutConfig) {
            requestTimeoutMillis = 5000
            // The timeout is in seconds, so 2.5 becomes 2500 ms, and any fraction of a millisecond
            // is truncated.
            connectTimeoutMillis = (timeout * 1000).toLong()
            socketTimeoutMillis = (timeout * 1000).toLong()
        }
    }
}
