/*
 * A card that forwards every focus change to its CardFocusListener2 after the default handling,
 * and carries an isReordering flag that the tuner list's layout manager reads to move the card
 * with the D-pad.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.cardview.widget.CardView

class TunerCardView(context: Context, attributeSet: AttributeSet) : CardView(context, attributeSet) {
    val focusHelper = CardFocusListener2()
    var isReordering = false

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focusHelper.onFocusChange(this, gainFocus)
    }
}
