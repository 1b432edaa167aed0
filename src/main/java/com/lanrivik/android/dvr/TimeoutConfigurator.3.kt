package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

/**
 * Applies the same values as the inline request block, with timeout given in seconds.
 */
internal class TimeoutConfigurator(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(configuration: HttpTimeout.HttpTimeoutCapabilityConfiguration) = configureTimeout(configuration)
    fun configureTimeout(configuration: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configuration.i(5000L)
        // toLong truncates toward zero, e.g. 0.0015 s gives 1 ms, not 1.5.
        configuration.j((timeout * 1000.0).toLong())
        configuration.k((timeout * 1000.0).toLong())
    }
}
