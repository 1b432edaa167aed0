package com.lanrivik.android.dvr

import io.ktor.client.features.n.b_2

/**
 * Applies per-request timeout settings; the given timeout is in seconds.
 */
internal class TimeoutConfigBlock(private val timeout: Double) : (b_2) -> Unit {
    override fun invoke(cfg: b_2) {
        cfg.i(5000L)
        // Seconds become milliseconds, so 2.5 gives 2500. The first value stays 5000.
        cfg.j((timeout * 1000).toLong())
        cfg.k((timeout * 1000).toLong())
    }
}
