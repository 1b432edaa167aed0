package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurator(private val timeout: Double) :
    (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 5000
        // The timeout is in seconds: 2.5 gives 2500 ms for both request and socket, while
        // connecting is always capped at 5000 ms.
        config.requestTimeoutMillis = (timeout * 1_000).toLong()
        config.socketTimeoutMillis = (timeout * 1_000).toLong()
    }
}
