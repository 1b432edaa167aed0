package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class ClientTimeoutConfig(configuration: Double) : Function1<HttpTimeout.HttpTimeoutCapabilityConfiguration, Unit> {
    private val timeout = configuration
    override fun invoke(configuration: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // First limit is fixed at 5000 ms, the other two are the timeout in seconds converted to ms
        configuration.connectTimeoutMillis = 5000L
        // A timeout of 2.5 gives 2500 ms; fractions of a millisecond are truncated by toLong.
        configuration.requestTimeoutMillis = (this.timeout * 1000).toLong()
        configuration.socketTimeoutMillis = (this.timeout * 1000).toLong()
    }
}
