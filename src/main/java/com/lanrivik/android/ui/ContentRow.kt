package com.lanrivik.android.ui

import androidx.annotation.Keep
import com.lanrivik.android.util.RecordingList

/**
 * The title's hash and the row's index together form the row's stable id in ContentRowsAdapter.
 */
@Keep
data class ContentRow(
    val title: String?,
    val dataSource: RecordingList
) {
    val size get() = dataSource.getItems().size
}
