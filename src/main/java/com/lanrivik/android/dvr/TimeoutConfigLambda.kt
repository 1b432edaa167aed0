/*
 * Sets up Ktor's HttpTimeout with a fixed 5 s connect timeout; request and socket timeouts come
 * from timeout.
 */
package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigLambda(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(builder: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        builder.connectTimeoutMillis = 5000
        // Converts seconds to milliseconds, so 2.5 gives 2500.
        builder.requestTimeoutMillis = (timeout * 1000).toLong()
        builder.socketTimeoutMillis = (timeout * 1000).toLong()
    }
}
