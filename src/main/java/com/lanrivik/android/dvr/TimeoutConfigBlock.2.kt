package com.lanrivik.android.dvr

import io.ktor.client.features.n.b_2

/**
 * Each instance holds its own timeout and can be passed wherever a (b_2) -> Unit is expected.
 */
class TimeoutConfigBlock(private val timeout: Double) : (b_2) -> Unit {
    override fun invoke(config: b_2) = configure(config)

    fun configure(config: b_2) {
        // This value is fixed and does not depend on timeout.
        config.i(5000)
        // Scales timeout by 1000 and truncates, so 2.5 gives 2500 and 0.0004 gives 0.
        config.j((timeout * 1000).toLong())
        config.k((timeout * 1000).toLong())
    }
}
