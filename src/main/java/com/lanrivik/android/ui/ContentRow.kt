package com.lanrivik.android.ui

import androidx.annotation.Keep
import com.lanrivik.android.util.RecordingList

/**
 * The title's hash is the row's stable id. Rows with equal or null titles get equal ids.
 */
@Keep
data class ContentRow(
    val title: String?,
    val dataSource: RecordingList
) {
    val size get() = dataSource.getItems().size
}
