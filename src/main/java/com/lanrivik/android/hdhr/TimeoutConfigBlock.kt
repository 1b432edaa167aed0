package com.lanrivik.android.hdhr

import io.ktor.client.features.n

/**
 * Values passed to the config are in thousandths of timeout, truncated; the first is always 5000.
 */
class TimeoutConfigBlock(
    private val timeout: Double) : (n.b_2) -> Unit {
    fun configure(config: n.b_2) {
        config.i(5000)
        // For a timeout of 2.5 this passes 2500.
        config.j((timeout * 1000).toLong())
        config.k((timeout * 1000).toLong())
    }

    override fun invoke(config: n.b_2) {
        return configure(config)
    }

}
