/*
 * A Leanback card for a group that inflates group_card_view into itself and sizes its image in
 * proportion to the screen. Its info field stays hidden until the card is activated, and the title
 * scrolls horizontally only while the card is selected.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.BaseCardView
import com.lanrivik.android.ResourceIds
import com.lanrivik.app.R

class GroupCardView(context: Context): BaseCardView(context) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true

        LayoutInflater.from(context).inflate(R.layout.group_card_view, this)
        // Starts hidden; setActivated is the only place that shows it again.
        findViewById<RelativeLayout>(ResourceIds.info_field).visibility = View.GONE

        val displayMetrics = resources.displayMetrics
        // Multiplying before the integer division keeps precision, and any fraction is dropped.
        // For example, a widthPixels of 960 gives half of cardWidth.
        findViewById<ImageView>(ResourceIds.card_image).layoutParams.width = GroupCardPresenter.cardWidth * displayMetrics.widthPixels / 1920
        findViewById<ImageView>(ResourceIds.card_image).layoutParams.height = GroupCardPresenter.cardHeight * displayMetrics.heightPixels / 1080
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        findViewById<RelativeLayout>(ResourceIds.info_field).visibility = if (activated) View.VISIBLE else View.GONE
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Turning scrolling off when the card is deselected returns the title to its normal
        // layout.
        findViewById<TextView>(ResourceIds.card_title).setHorizontallyScrolling(selected)
    }
}
