/*
 * Parses the response body on the IO dispatcher, then passes the result to UpNextResultHandler on
 * the main dispatcher.
 */
package com.lanrivik.android.dvr

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.statement.HttpResponse

internal class UpNextParseTask(
		private val channel: ByteReadChannel,
		private val moshi: Boolean,
		private val response: HttpResponse,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	suspend fun run() {
		// Parse exceptions are not caught here; they leave run so the caller can pick a handler by
		// type.
		val json = withContext(Dispatchers.IO) { Client.ParseJobTask.JsonParseJob(channel, moshi, response).run() }
		withContext(Dispatchers.Main) { UpNextResultHandler(json, client, callback).run() }
	}
}
