package com.lanrivik.android.hdhr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigBlock(private val timeout: Double): (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(thisTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) = configure(thisTimeout)

    /**
     * timeout is in seconds: 2.5 becomes 2500 ms for j and k, while i is always 5000 ms.
     */
    fun configure(thisTimeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        thisTimeout.i(5000L)
        thisTimeout.j((timeout * 1e3).toLong())
        thisTimeout.k((timeout * 1e3).toLong())
    }
}
