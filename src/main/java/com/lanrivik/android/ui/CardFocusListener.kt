/*
 * Focus listener that raises a card and lightens its background on focus, then flattens and
 * darkens it when focus leaves.
 */
package com.lanrivik.android.ui

import android.view.View
import androidx.cardview.widget.CardView
import com.lanrivik.app.R

class CardFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The view must be a CardView or this cast throws.
        val cardView = v as CardView
        cardView.setCardElevation(if (hasFocus) 5f else 0f)
        cardView.setCardBackgroundColor(cardView.resources
            .getColor(if (hasFocus) R.color.extra_light_purple
            else R.color.muted_dark_purple,))
    }
}
