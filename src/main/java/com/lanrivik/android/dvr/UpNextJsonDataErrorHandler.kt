/*
 * Handles a Moshi data failure by logging the exception under the HTTP tag with the request verb
 * and URI, then logging an Up Next error and running the callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logException
import com.lanrivik.android.util.logError
import com.squareup.moshi.JsonDataException

internal class UpNextJsonDataErrorHandler(
		private val verb: String,
		private val uri: String,
		private val e: JsonDataException,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	fun run() {
		logException("HTTP", "parse error during $verb $uri", e)

		val parseError: Exception = e
		logError(client.tag, "Up Next error: $parseError")
		callback?.invoke()
	}
}
