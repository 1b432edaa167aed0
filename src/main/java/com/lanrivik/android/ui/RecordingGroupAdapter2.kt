package com.lanrivik.android.ui

import androidx.leanback.widget.k0

import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording

class RecordingGroupAdapter2(private val presenter: k0) : androidx.leanback.widget.a(presenter) {
    init {
        n(true)
    }

    // Stable id taken from the recording or group id
    override fun b(position: Int): Long {
        val item = a(position)
        // Items whose ids hash the same share a value, and anything not a Recording or Group gets
        // -1.
        return when (item) {
            is Recording -> item.recordingId.hashCode().toLong()
            is Group -> item.id.hashCode().toLong()
            else -> -1L
        }
    }
}
