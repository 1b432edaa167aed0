/*
 * Binds recording groups to Leanback cards: onCreateViewHolder builds a GroupCardView and attaches
 * a focus listener, and onBindViewHolder fills the title, unwatched badge and image from a Group.
 * Any item that is not a Group is drawn as a plain "More" card with no badge or image. The focus
 * listener shows the title only while the card has focus, so an unfocused card shows just its
 * artwork and badge.
 */
package com.lanrivik.android.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.lanrivik.android.ImageLoader
import com.lanrivik.android.ResourceIds
import com.lanrivik.android.dvr.Group
import com.lanrivik.app.R

class GroupCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val v = GroupCardView(parent.context)
        // Focus drives both the selected state and the title's visibility, but only from the first
        // focus change on; before that the title keeps the layout's own visibility.
        v.setOnFocusChangeListener { view: View, b: Boolean ->
            applyFocusState(
                view,
                b
            )
        }
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, o: Any?) {
        val v = viewHolder.view as GroupCardView

        // Views are recycled, so this branch must undo everything a Group bind sets: it hides the
        // badge, cancels any pending image load and drops the old drawable, or a stale poster or
        // count would show on the More card.
        if (o !is Group) {
            v.findViewById<RelativeLayout>(ResourceIds.badge).visibility = View.GONE
            v.findViewById<TextView>(ResourceIds.badgeCount).visibility = View.GONE
            ImageLoader.with(v.context).clear(v.findViewById<ImageView>(ResourceIds.cardImage))
            v.findViewById<ImageView>(ResourceIds.cardImage).setImageDrawable(null)

            val textView = v.findViewById<TextView>(ResourceIds.cardTitle)
            textView.text = "More"
            return
        }

        v.findViewById<TextView>(ResourceIds.cardTitle).text = o.Name
        // A count of 0 or less hides the badge; a count of 3 shows "3".
        if (o.NumUnwatched > 0) {
            v.findViewById<TextView>(ResourceIds.badgeCount).text = o.NumUnwatched.toString()
            v.findViewById<TextView>(ResourceIds.badgeCount).visibility = View.VISIBLE
            v.findViewById<RelativeLayout>(ResourceIds.badge).visibility = View.VISIBLE
        } else {
            v.findViewById<TextView>(ResourceIds.badgeCount).visibility = View.GONE
            v.findViewById<RelativeLayout>(ResourceIds.badge).visibility = View.GONE
        }

        // The image is loaded at 335 by 251, and the colored placeholder is shown if loading
        // fails.
        ImageLoader.with(v.context)
            .load(o.Image)
            .override(cardWidth, cardHeight)
            .error(R.drawable.colored_placeholder)
            .into(v.findViewById<ImageView>(ResourceIds.cardImage))
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    }

    companion object {
        private fun applyFocusState(view: View, hasFocus: Boolean) {
            view.isSelected = hasFocus

            val textView = view.findViewById<TextView?>(ResourceIds.cardTitle)
            if (textView != null) {
                // INVISIBLE rather than GONE keeps the title's space in the layout, so the card
                // does not change size when focus moves.
                textView.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            }
        }

        val cardWidth: Int = 335

        val cardHeight: Int = 251
    }
}
