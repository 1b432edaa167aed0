/*
 * Reads an HTTP response body as a byte channel and parses it as JSON on the Default dispatcher.
 * The result goes to DeliverJsonCallback. Each kind of failure is sent to its own handler on the
 * main dispatcher.
 */
package com.lanrivik.android.hdhr

import com.squareup.moshi.JsonDataException
import com.google.gson.JsonParseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.call.receive
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResponseParser(
	private val moshi: Boolean,
	private val verb: String,
	private val uri: String,
	private val callback: (() -> Unit)?,
) {
	suspend operator fun invoke(response: HttpResponse) {
		val byteReadChannel = response.receive<ByteReadChannel>()
		try {
			// Parsing and delivery run off the main thread; only error handling switches back to
			// Main.
			withContext(Dispatchers.Default) {
				DeliverJsonCallback(ParseJsonBody(byteReadChannel, moshi, response)(), callback)()
			}
		} catch (e: JsonDataException) {
			withContext(Dispatchers.Main) {
				e.parseErrorHandler(verb, uri, callback)()
			}
		} catch (e: JsonParseException) {
			withContext(Dispatchers.Main) {
				e.parseErrorHandler(callback)()
			}
		} catch (t: Throwable) {
			withContext(Dispatchers.Main) {
				t.addCallback(callback)()
			}
		}
	}
}
