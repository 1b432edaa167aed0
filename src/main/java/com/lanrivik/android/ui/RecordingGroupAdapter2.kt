/*
 * Leanback array adapter that reports stable ids, taking each id from the hash of a Recording's
 * recordingId or a Group's ID and returning -1 for any other item.
 */
package com.lanrivik.android.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

import com.lanrivik.android.dvr.Group
import com.lanrivik.android.dvr.Recording

class RecordingGroupAdapter2(private val presenter: Presenter) : ArrayObjectAdapter(presenter) {
    init {
        setHasStableIds(true)
    }

    // Stable id taken from the recording or group id
    override fun getId(position: Int): Long {
        val item = get(position)
        return when (item) {
            is Recording -> item.recordingId.hashCode().toLong()
            is Group -> item.ID.hashCode().toLong()
            else -> -1L
        }
    }
}
