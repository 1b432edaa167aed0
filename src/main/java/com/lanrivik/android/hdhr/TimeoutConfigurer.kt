package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(private val timeout: Double) {
    fun configure(it: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        it.connectTimeoutMillis = 5000
        it.requestTimeoutMillis = (timeout * 1000).toLong()
        it.socketTimeoutMillis = (timeout * 1000).toLong()
    }
}
