package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfig(
    private val timeout: Double
) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    /**
     * Same limits as the inline block in RefreshFilesRequest; toLong truncates, so 0.0015 s gives
     * 1 ms.
     */
    override fun invoke(t: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        t.connectTimeoutMillis = 5_000
        t.requestTimeoutMillis = (timeout * 1_000).toLong()
        t.socketTimeoutMillis = (timeout * 1_000).toLong()
    }
}
