/*
 * Logs any Up Next failure not caught as a parser type, under the client's tag, then invokes the
 * optional callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal class UpNextThrowableHandler(
		private val e: Throwable,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	fun run() {
		logError(client.tag, "Up Next error: $e")
		callback?.invoke()
	}
}
