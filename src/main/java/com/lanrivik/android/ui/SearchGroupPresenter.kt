/*
 * Presents SearchGroup items as leanback image cards with their name and a rounded image. The card
 * size is picked once in onCreateViewHolder, large or poster, and stored in fields so
 * onBindViewHolder can ask ImageLoader for an image of that exact size.
 */
package com.lanrivik.android.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.SearchGroup
import com.lanrivik.android.roundedCorners
import com.lanrivik.app.R

class SearchGroupPresenter(private val fragment:SearchFragment,
                           private val useLargeCards: Boolean = false):
        Presenter() {

    private var cardWidth:Int = 0
    private var cardHeight:Int = 0

    override fun onBindViewHolder(viewHolder:Presenter.ViewHolder, item:Any?) {
        val cardView = viewHolder.view as ImageCardView

        // Items that are not a SearchGroup leave the card as it is.
        val searchGroup = item as? SearchGroup ?: return

        cardView.titleText = searchGroup.Name
        ImageLoader.with(fragment)
               .load(searchGroup.Image)
               .roundedCorners(8)
               .override(cardWidth, cardHeight)
               .into(cardView.mainImageView)

    }

    override fun onCreateViewHolder(parent:ViewGroup):Presenter.ViewHolder {
        val themedContext = ContextThemeWrapper(parent.context, R.style.dvr_row_card)
        val v = ImageCardView(themedContext).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            findViewById<TextView>(ResourceIds.cardTextView).visibility = View.VISIBLE
        }

        // Each size is a width and height pair, split into the two fields used by the image
        // request at bind time.
        val (cardWidth_, cardHeight_) = if (useLargeCards) RecordingRowPresenter.largeSize else RecordingRowPresenter.posterSize
        cardWidth = cardWidth_
        cardHeight = cardHeight_

        v.setMainImageDimensions(cardWidth, cardHeight)

        return ViewHolder(v)
    }

    /**
     * Nothing is released when a card is unbound.
     */
    override fun onUnbindViewHolder(viewHolder:Presenter.ViewHolder) {
        //do nothing
    }
}
