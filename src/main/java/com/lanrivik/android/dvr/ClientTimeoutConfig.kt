package com.lanrivik.android.dvr

import io.ktor.client.features.n.b_2

class ClientTimeoutConfig(configuration: Double) : Function1<b_2, Unit> {
    private val timeout = configuration
    override fun invoke(configuration: b_2) {
        // First limit is fixed at 5000 ms, the other two are the timeout in seconds converted to ms
        configuration.i(5000L)
        // A timeout of 2.5 gives 2500 ms; fractions of a millisecond are truncated by toLong.
        configuration.j((this.timeout * 1000).toLong())
        configuration.k((this.timeout * 1000).toLong())
    }
}
