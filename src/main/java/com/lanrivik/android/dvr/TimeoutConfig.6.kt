package com.lanrivik.android.dvr

import io.ktor.client.features.n.b_2

class TimeoutConfig(private val timeout: Double) :
    (b_2) -> Unit {

    // Values are in milliseconds; timeout is given in seconds
    private fun configureTimeout(config: b_2) {
        // The first value stays at 5000 ms; the other two follow timeout, so 5.0 gives 5000 ms.
        config.i(5000L)
        config.j((timeout * 1000).toLong())
        config.k((timeout * 1000).toLong())
    }

    override fun invoke(config: b_2) {
        configureTimeout(config)
    }
}
