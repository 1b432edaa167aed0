/*
 * Handles a parsed JSON map, either dropping it or passing its submission identifier string to a
 * callback.
 */
package com.lanrivik.android.dvr

internal fun consumeJsonMap(@Suppress("UNUSED_PARAMETER") json: Map<*, *>?) {
    // The parsed ping response is not used.
}

class JsonMapConsumer(private val json: Map<String, String>?,
                      private val callback: ((String?, Throwable?) -> Unit)?) {

    operator fun invoke() {
        // If the map or the key is missing, the callback gets null, and its error argument is
        // always null.
        callback?.invoke(json?.get(CHANNELS_SUBMISSION_IDENTIFIER), null)
    }

    companion object {
        private const val CHANNELS_SUBMISSION_IDENTIFIER = "submission_identifier"
    }
}
