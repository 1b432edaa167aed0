package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

// Fixed connect timeout; socket and request timeouts follow the given number of seconds.
class TimeoutConfigurer(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    /**
     * A fractional number of seconds is allowed. For example, 2.5 gives 2500 ms, and anything
     * below a millisecond is truncated.
     */
    override fun invoke(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 5_000
        timeout.socketTimeoutMillis = (this.timeout * 1_000).toLong()
        timeout.requestTimeoutMillis = (this.timeout * 1_000).toLong()
    }
}
