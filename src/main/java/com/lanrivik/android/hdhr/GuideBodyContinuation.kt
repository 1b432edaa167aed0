/*
 * Reads the HTTP response body as a byte channel and passes it to receiveGuide on the Default
 * dispatcher. Each failure is reported on the Main dispatcher.
 */
package com.lanrivik.android.hdhr

import com.google.gson.JsonParseException
import com.squareup.moshi.JsonDataException
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GuideBodyContinuation(r: HttpResponse, moshi: Boolean, verb: String, uri: String, callback: (() -> Unit)?) {
	val channel = r.receive<ByteReadChannel>()

	try {
		withContext(Dispatchers.Default) {
			receiveGuide(channel, moshi, r, callback)
		}
	} catch (e: JsonDataException) {
		withContext(Dispatchers.Main) {
			reportJsonDataError(verb, uri, e, callback)
		}
	} catch (e: JsonParseException) {
		withContext(Dispatchers.Main) {
			reportJsonParseError(e, callback)
		}
	} catch (t: Throwable) {
		withContext(Dispatchers.Main) {
			reportThrowableError(t, callback)
		}
	}
}
