package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.leanback.widget.VerticalGridView

class SettingsListView(context: Context, attributeSet: AttributeSet) : VerticalGridView(context, attributeSet) {
    var initialFocusIndex = 0
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Index 0 keeps the default behaviour. Any other index focuses that row if its view holder exists,
        // and otherwise falls back to super.
        if (initialFocusIndex != 0) {
            findViewHolderForAdapterPosition(initialFocusIndex)?.itemView?.let {
                it.requestFocus()
                return true
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }
}
