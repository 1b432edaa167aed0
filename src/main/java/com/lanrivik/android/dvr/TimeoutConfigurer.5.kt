package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigurer(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configureTimeout(config)
    }

    /**
     * Timeout is in seconds, so 1.5 gives 1500 ms. toLong drops fractions of a millisecond.
     */
    fun configureTimeout(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) = config.run {
        requestTimeoutMillis = 5000
        connectTimeoutMillis = (timeout * 1000).toLong()
        socketTimeoutMillis = (timeout * 1000).toLong()
    }
}
