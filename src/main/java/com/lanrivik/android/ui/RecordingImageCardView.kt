/*
 * An ImageCardView that inflates the card_view_progress layout into itself on construction, adding
 * that layout's views as children of the card.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.leanback.widget.ImageCardView
import com.lanrivik.app.R

class RecordingImageCardView(context: Context) : ImageCardView(context) {

    init {

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.card_view_progress, this)
    }
}
