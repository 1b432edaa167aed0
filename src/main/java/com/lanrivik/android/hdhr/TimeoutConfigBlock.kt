/*
 * Turns a timeout given in seconds into Ktor HttpTimeout settings. Because it implements the
 * config function type, an instance can be passed where a config lambda is expected.
 */
package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigBlock(
    private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    fun configure(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.connectTimeoutMillis = 5000
        // Seconds become milliseconds, so 2.5 gives 2500.
        config.requestTimeoutMillis = (timeout * 1000).toLong()
        config.socketTimeoutMillis = (timeout * 1000).toLong()
    }

    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        return configure(config)
    }

}
