package com.lanrivik.android.dvr

import io.ktor.client.features.n.b_2

class TimeoutConfigurator(private val timeout: Double) : (b_2) -> Unit {
    override fun invoke(config: b_2) {
        config.i(5000)
        // The timeout is scaled by 1000 and truncated, so 2.5 becomes 2500 and 0.0001 becomes 0.
        config.j((timeout * 1000).toLong())
        config.k((timeout * 1000).toLong())
    }
}
