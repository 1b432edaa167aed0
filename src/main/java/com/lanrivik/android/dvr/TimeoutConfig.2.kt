package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfig(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    /**
     * The first value is fixed at 5000 ms. The others scale seconds to ms, e.g. 2.5 gives 2500.
     */
    override fun invoke(request: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        request.i(5000L)
        request.j((timeout * 1000).toLong())
        request.k((timeout * 1000).toLong())
    }
}
