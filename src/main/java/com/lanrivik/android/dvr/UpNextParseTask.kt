package com.lanrivik.android.dvr

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.client.http.response.ApiResponse

internal class UpNextParseTask(
		private val channel: ByteReadChannel,
		private val moshi: Boolean,
		private val response: ApiResponse,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	suspend fun run() {
		// Parsing runs off the main thread; client state changes only on Main, below.
		val json = withContext(Dispatchers.b()) { parseUpNext(channel, moshi, response) }
		withContext(Dispatchers.Main) { UpNextResultHandler(json, client, callback).run() }
	}
}
