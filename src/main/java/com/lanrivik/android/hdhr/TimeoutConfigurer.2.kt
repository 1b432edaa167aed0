package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigurer(private val timeoutSeconds: Double) : Function1<HttpTimeout.HttpTimeoutCapabilityConfiguration, Unit> {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // i gets a fixed 5000; j and k get timeoutSeconds in milliseconds, e.g. 30.0 gives 30000.
        config.i(5000)
        config.j((timeoutSeconds * 1000).toLong())
        config.k((timeoutSeconds * 1000).toLong())
    }
}
