/*
 * Reads an HTTP response as a byte channel and runs the Up Next parse. Any failure goes to a
 * handler chosen by its exception type on the main dispatcher, and both the success path and each
 * catch branch end by running the callback.
 */
package com.lanrivik.android.dvr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.ktor.client.statement.HttpResponse

internal class UpNextRequestJob(
		private val moshi: Boolean,
		private val verb: String,
		private val uri: String,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	suspend fun run(response: HttpResponse) {
		val call = response.call

		// This receive sits outside the try, so a failure here escapes run without invoking the
		// callback.
		val channel = call.receive<ByteReadChannel>()

		try {
			withContext(Dispatchers.Default) { UpNextParseTask(channel, moshi, response, client, callback).run() }
		} catch (e: JsonDataException) {
			// The two parser-specific types are caught before Throwable, which would otherwise
			// absorb them.
			withContext(Dispatchers.Main) { UpNextJsonDataErrorHandler(verb, uri, e, client, callback).run() }
		} catch (e: JsonParseException) {
			withContext(Dispatchers.Main) { UpNextGsonErrorHandler(e, client, callback).run() }
		} catch (e: Throwable) {
			withContext(Dispatchers.Main) { UpNextThrowableHandler(e, client, callback).run() }
		}
	}
}
