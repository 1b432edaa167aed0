package com.lanrivik.android.dvr

/**
 * timeout is in seconds; 2.5 becomes 2500 ms. The first value is fixed at 5000.
 */
class TimeoutConfig(private val timeout: Double): (io.ktor.client.features.n.b_2) -> Unit {
    override operator fun invoke(config: io.ktor.client.features.n.b_2) {
        config.i(5000L)
        config.j((timeout * 1000L).toLong())
        config.k((timeout * 1000L).toLong())
    }

}
