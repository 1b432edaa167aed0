/*
 * A card that ignores clearFocus while it has no parent and passes the call on only when attached.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView

class TunerChannelCardView(context: Context, attributeSet: AttributeSet) : CardView(context, attributeSet) {
    override fun clearFocus() {
        if (parent != null) {
            super.clearFocus()
        }
    }
}
