package com.lanrivik.android.ui

import androidx.annotation.Keep

/**
 * The hashCode of the button list, with the row's index, is this row's stable id in ContentRowsAdapter.
 */
@Keep
data class ButtonRow(
    val buttons: List<ContentRowButton>
)
