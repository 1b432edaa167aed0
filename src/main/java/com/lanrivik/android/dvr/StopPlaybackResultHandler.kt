/*
 * Casts a parsed JSON value to Boolean?; a non-null value of another type throws.
 */
package com.lanrivik.android.dvr

class StopPlaybackResultHandler(private val json: Any?) {
    fun run() {
        val success = json as Boolean?
    }
}
