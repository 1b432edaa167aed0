package com.lanrivik.android.dvr

import io.ktor.client.features.HttpTimeout

internal class TimeoutConfigBlock(
	private val timeout: Double
) : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
	/**
	 * Uses the same limits as the inline block: a fixed 5000 ms request cap, with timeout seconds
	 * scaled (3.0 gives 3000 ms).
	 */
	override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
		config.requestTimeoutMillis = 5000
		config.connectTimeoutMillis = (timeout * 1000).toLong()
		config.socketTimeoutMillis = (timeout * 1000).toLong()
	}
}
