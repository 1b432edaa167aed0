/*
 * Wraps a Gson parse failure in a Volley ParseError, logs that under the client's tag, then runs
 * the optional callback.
 */
package com.lanrivik.android.dvr

import com.android.volley.ParseError
import com.lanrivik.android.util.logError
import com.google.gson.JsonParseException

internal class UpNextGsonErrorHandler(
		private val e: JsonParseException,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	fun run() {
		val parseError = ParseError(e)
		logError(client.tag, "Up Next error: $parseError")
		callback?.invoke()
	}
}
