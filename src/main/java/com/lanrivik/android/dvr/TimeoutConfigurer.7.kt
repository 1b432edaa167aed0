package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(timeouts: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        with(timeouts) {
            // The request timeout is fixed at 5 s. Connect and socket timeouts use `timeout` in
            // seconds, e.g. 2.5 gives 2500 ms.
            requestTimeoutMillis = 5_000L
            connectTimeoutMillis = (timeout * 1_000).toLong()
            socketTimeoutMillis = (timeout * 1_000).toLong()
        }
    }
}
