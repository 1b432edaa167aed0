package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(val timeout: Double): (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    /**
     * timeout is multiplied by 1000 and truncated: 2.5 gives 2500, and 0.0004 gives 0.
     */
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        config.i(5000L)
        config.j((timeout * 1000L).toLong())
        config.k((timeout * 1000L).toLong())
    }
}
