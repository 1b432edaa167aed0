package com.lanrivik.android.dvr

import io.ktor.client.features.n.b_2

/**
 * Per-request timeout configuration block: a fixed 5000 ms for the first
 * setting, `timeout` seconds for the other two.
 */
class TimeoutConfigurer(
    private val timeout: Double,
) : ((b_2) -> Unit) {
    override fun invoke(config: b_2) {
        config.i(5000)
        // Converts seconds to milliseconds and truncates, so 2.5 gives 2500 and 0.0001 gives 0.
        config.j((timeout * 1000).toLong())
        config.k((timeout * 1000).toLong())
    }
}
