/*
 * Turns a timeout in seconds into Ktor HttpTimeout limits, with connecting always capped at five
 * seconds.
 */
package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfig(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(t: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        with(t) {
            connectTimeoutMillis = 5000L
            // For example, 2.5 s becomes 2500 ms, and toLong drops any fraction of a millisecond.
            requestTimeoutMillis = (timeout * 1000).toLong()
            socketTimeoutMillis = (timeout * 1000).toLong()
        }
    }
}
