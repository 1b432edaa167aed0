package com.lanrivik.android.dvr

/**
 * Both flags default to false when absent.
 */
data class RecordingUpdated(val id: String, val deleted: Boolean = false, val created: Boolean = false)
