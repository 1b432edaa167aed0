package com.lanrivik.android.dvr

class TimeoutConfigurer(private val timeout: Double) : (io.ktor.client.features.n.b) -> Unit {
    override fun invoke(config: io.ktor.client.features.n.b) {
        config.i(5000)
        // timeout is scaled by 1000 here, so 2.5 becomes 2500.
        config.j((timeout * 1000).toLong())
        config.k((timeout * 1000).toLong())
    }
}
