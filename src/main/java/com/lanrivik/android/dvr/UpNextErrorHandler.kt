/*
 * Logs an Up Next failure under the client's tag, then runs the optional completion callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logError

internal class UpNextErrorHandler(
		private val e: Throwable,
		private val client: Client,
		private val callback: (() -> Unit)?
) {
	fun run() {
		logError(client.tag, "Up Next error: $e")
		callback?.invoke()
	}
}
