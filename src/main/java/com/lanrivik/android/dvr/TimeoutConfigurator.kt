/*
 * A reusable HttpTimeout configuration block. It fixes the connect timeout at 5000 ms and sets the
 * request and socket timeouts from timeout in seconds, the reverse of the inline block in
 * RefreshProgramsRequest.
 */
package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigurator(private val timeout: Double): (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(p1: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configureTimeout(p1)
    }

    fun configureTimeout(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        val t = this.timeout * 1000

        timeout.connectTimeoutMillis = 5000
        timeout.requestTimeoutMillis = t.toLong()
        timeout.socketTimeoutMillis = t.toLong()
    }
}
