/*
 * Merges a parsed recording into the existing one; null leaves it unchanged.
 */
package com.lanrivik.android.dvr

internal fun RecordingUpdateContinuation(json: Recording?, recording: Recording) {
    json?.let { recording.copyFrom(it) }
}
