/*
 * Data for one row button: title, image id, click listener.
 */
package com.lanrivik.android.ui

import android.view.View
import androidx.annotation.Keep

@Keep
data class ContentRowButton(
    val title: String,
    val imageId: Int,
    val onClickListener: View.OnClickListener
)
