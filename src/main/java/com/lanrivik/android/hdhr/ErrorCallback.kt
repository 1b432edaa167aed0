package com.lanrivik.android.hdhr

import com.lanrivik.android.util.logMessage

internal class ErrorCallback(private val e: Throwable, private val callback: (() -> Unit)?) {
	/**
	 * Logs the throwable; does nothing more when callback is null.
	 */
	suspend operator fun invoke() {
		logMessage(HdhrDiscovery.logTag, "request error: $e")
		callback?.invoke()
	}
}
