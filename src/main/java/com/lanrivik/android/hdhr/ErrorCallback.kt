package com.lanrivik.android.hdhr

internal class ErrorCallback(private val e: Throwable, private val callback: (() -> Unit)?) {
	/**
	 * Does nothing when callback is null; the throwable is not passed on.
	 */
	suspend operator fun invoke() {
		callback?.invoke()
	}
}
