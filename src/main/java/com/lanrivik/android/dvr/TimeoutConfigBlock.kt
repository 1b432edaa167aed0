/*
 * Supplies a Ktor HttpTimeout block with a fixed 5000 ms connect timeout and request and socket
 * timeouts taken from a seconds value.
 */
package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

class TimeoutConfigBlock(private val timeout: Double) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {

    // timeout is given in seconds
    private fun configureTimeout(timeoutBlock: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        timeoutBlock.connectTimeoutMillis = 5000
        // For example, a timeout of 2.5 gives 2500 ms; toLong truncates any fraction of a
        // millisecond.
        timeoutBlock.requestTimeoutMillis = (timeout * 1000L).toLong()
        timeoutBlock.socketTimeoutMillis = (timeout * 1000L).toLong()
    }

    override fun invoke(timeoutBlock: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        configureTimeout(timeoutBlock)
    }
}
