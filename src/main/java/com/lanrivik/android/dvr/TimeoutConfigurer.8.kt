package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(private val timeout: Double) {
    fun applyTimeouts(timeoutBuilder: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        timeoutBuilder.apply {
            connectTimeoutMillis = 5000L
            // Seconds become milliseconds, so 2.5 gives 2500. Connect always stays at 5000.
            requestTimeoutMillis = (timeout * 1000).toLong()
            socketTimeoutMillis = (timeout * 1000).toLong()
        }
    }
}
