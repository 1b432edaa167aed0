/*
 * Changes a CardView on focus: a focused card gets elevation 5 and the purple colour, and an
 * unfocused card gets elevation 0 and the background colour.
 */
package com.lanrivik.android.ui

import android.view.View
import androidx.cardview.widget.CardView
import com.lanrivik.app.R

class CardFocusListener2 : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, hasFocus: Boolean) {

        // The cast throws if this listener is attached to anything other than a CardView.
        val cardView = view as CardView

        if (hasFocus) {

            cardView.cardElevation = 5f
            cardView.setCardBackgroundColor(cardView.resources.getColor(R.color.purple))

        } else {

            cardView.cardElevation = 0f
            cardView.setCardBackgroundColor(cardView.resources.getColor(R.color.background))
        }
    }
}
