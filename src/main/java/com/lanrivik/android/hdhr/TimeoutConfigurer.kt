/*
 * Sets ktor timeouts from a value in seconds. The connect timeout is fixed at 5000 ms. The request
 * and socket timeouts are timeout × 1000, truncated, so 2.5 gives 2500 ms.
 */
package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(private val timeout: Double) : Function1<HttpTimeout.HttpTimeoutCapabilityConfiguration, Unit> {
    fun configure(it: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        it.connectTimeoutMillis = 5000
        it.requestTimeoutMillis = (timeout * 1000).toLong()
        it.socketTimeoutMillis = (timeout * 1000).toLong()
    }

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configure(config)
    }
}
