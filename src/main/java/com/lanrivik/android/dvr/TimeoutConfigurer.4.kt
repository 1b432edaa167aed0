package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(private val timeout: Double) :
    (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override operator fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {

        // One limit is fixed at 5 seconds, the other two follow the timeout given in seconds
        config.i(5_000L)
        // The timeout is in seconds, so 2.5 becomes 2500 ms here and on the next line.
        config.j((1000 * timeout).toLong())
        config.k((1000 * timeout).toLong())
    }
}
