package com.lanrivik.android.dvr

/**
 * The map is accepted and dropped, and nothing reads it.
 */
internal fun consumeJsonMap(@Suppress("UNUSED_PARAMETER") json: Map<*, *>?) {
    // The parsed ping response is not used.
}
