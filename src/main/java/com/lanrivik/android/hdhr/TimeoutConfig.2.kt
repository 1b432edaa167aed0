package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

private class TimeoutConfig(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override operator fun invoke(thisTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) = configureTimeouts(thisTimeout)
    /**
     * timeout is in seconds. j and k get milliseconds, e.g. 2.5 gives 2500, while i stays at 5000.
     */
    private fun configureTimeouts(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.i(5_000)
        config.j((timeout * 1_000).toLong())
        config.k((timeout * 1_000).toLong())
    }
}
