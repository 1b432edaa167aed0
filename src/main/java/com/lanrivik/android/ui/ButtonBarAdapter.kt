/*
 * Turns a list of ContentRowButton entries into a row of image buttons in a RecyclerView, binding
 * each cell's image, content description and click listener from that list. Item ids are the
 * positions, and stable ids are turned on. On TV, each cell grows and rises through a short
 * animation while it has focus. The last cell gets a fixed id and makes itself its own right-focus
 * target. notifyRowSelected passes the row index and a position to the fragment, but only when
 * that fragment is an EnhancedLibraryFragment.
 */
package com.lanrivik.android.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivik.android.ChannelsApp
import com.lanrivik.android.ResourceIds
import com.lanrivik.app.R

class ButtonBarAdapter(
    private val buttons: List<ContentRowButton>,
    private val fragment: ToolbarFragment,
    private val rowIndex: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // getItemId returns the position, so a stable id stays tied to a button only while the
        // list keeps its order.
        setHasStableIds(true)
    }

    fun notifyRowSelected(position: Int) {

        // Any other ToolbarFragment ignores the selection. The type check also smart-casts the
        // fragment so setIndexForRow can be called.
        if (fragment is EnhancedLibraryFragment) {

            fragment.setIndexForRow(rowIndex, position)
        }
    }

    override fun getItemCount() = buttons.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val button = buttons[position]
        val view = holder.itemView

        with(view) {

            findViewById<ImageView>(ResourceIds.buttonImage).setImageResource(button.imageId)
            findViewById<ImageView>(ResourceIds.buttonImage).contentDescription = button.title
            setOnClickListener(button.onClickListener)

            // Only the cell at the final index, for example index 3 of 4 buttons, becomes the
            // focus stop.
            if (position == buttons.size - 1) {

                id = R.id.button_bar_last
                // Pointing nextFocusRightId at the view's own id stops D-pad right from moving
                // focus past the last button.
                nextFocusRightId = id

            } else {

                // A recycled holder may have been the last cell before, so this resets its
                // right-focus target to default focus search.
                nextFocusRightId = 0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.button_item_cell, parent, false)

        if (ChannelsApp.isTv) {

            // For example, a focused cell animates to scale 1.15 and elevation 10. When focus
            // leaves, it returns to scale 1.0 and elevation 1.
            view.setOnFocusChangeListener { view, hasFocus ->

                val s = if (hasFocus) 1.15f else 1.0f
                val e = if (hasFocus) 10f else 1.0f

                animateFocusScale(view, view, s, e)
            }
        }

        return ButtonViewHolder(view)
    }

    override fun getItemId(position: Int) = position.toLong()

    class ButtonViewHolder(view: View) :RecyclerView.ViewHolder(view)

    companion object {

        // Each ObjectAnimator is given only an end value, so it starts from the property's current
        // value. A quick focus change therefore picks up wherever the last animation stopped.
        private fun animateFocusScale(focus: View, view: View, newScale: Float, elevation: Float) {

            AnimatorSet().apply {

                playTogether(
                    ObjectAnimator.ofFloat(view, "scaleX", newScale),
                    ObjectAnimator.ofFloat(view, "scaleY", newScale),
                    ObjectAnimator.ofFloat(view, "elevation", elevation)
                )
                duration = 150
                start()
            }
        }
    }
}
