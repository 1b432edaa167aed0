package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

/**
 * Applies the same timeout values that RefreshProgramsRequest sets inline.
 */
class TimeoutConfigurator(private val timeout: Double): (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(p1: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configureTimeout(p1)
    }

    fun configureTimeout(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // Seconds to milliseconds, e.g. 1.5 becomes 1500.
        val t = this.timeout * 1000

        timeout.requestTimeoutMillis = 5000
        timeout.connectTimeoutMillis = t.toLong()
        timeout.socketTimeoutMillis = t.toLong()
    }
}
