/*
 * Overrides D-pad focus search in a leanback vertical grid of OnNowImageCard items. A card that is
 * wobbling and selected for moving keeps focus, and each key press moves its channel within the
 * GuideAdapter and saves the new order to AppSettings.favoritesOrder. For any other card, focus
 * leaving upward goes to the filter control in the parent, and rightward focus stays put unless it
 * lands on another card.
 */
package com.lanrivik.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.leanback.widget.VerticalGridView
import com.lanrivik.android.util.AppSettings
import com.lanrivik.app.R
import kotlin.math.max
import kotlin.math.min

class OnNowGrid(context: Context, attributeSet: AttributeSet) : VerticalGridView(context, attributeSet) {
    override fun focusSearch(focused: View?, direction: Int): View? {
        focused?.let { focused ->
            if (focused is OnNowImageCard) {
                if (focused.wobbling && focused.selectedForMoving) {
                    (adapter as GuideAdapter).let { adapter ->
                        val oldPos = if (adapter.fragment.isSideBarCollapsed()) {
                            // With the side bar collapsed, the card's parent is the grid child, so
                            // the parent's position is looked up; otherwise the card itself is the
                            // grid child.
                            getChildAdapterPosition(focused.parent as View)
                        } else {
                            getChildAdapterPosition(focused)
                        }
                        val newPos = when (direction) {
                            FOCUS_LEFT -> max(oldPos - 1, 0)
                            FOCUS_RIGHT -> min(oldPos + 1, adapter.itemCount - 1)
                            // Up and down step 4 positions and clamp to the list: up from 6 gives
                            // 2, up from 2 gives 0, and down from 9 with 11 items gives 10.
                            FOCUS_UP -> max(oldPos - 4, 0)
                            FOCUS_DOWN -> min(oldPos + 4, adapter.itemCount - 1)
                            else -> oldPos
                        }

                        if (oldPos != newPos) {
                            // Removing and then inserting moves one entry: moving 1 to 3 in [a, b,
                            // c, d] gives [a, c, d, b].
                            adapter.channelNumbers = adapter.channelNumbers.toMutableList().also { list ->
                                list.add(newPos, list.removeAt(oldPos))
                                adapter.notifyItemMoved(oldPos, newPos)
                                AppSettings.favoritesOrder = list.toTypedArray()
                            }
                        }
                    }

                    // Returning the card keeps focus on it while it is being moved, even when the
                    // move is clamped at an edge.
                    return focused
                } else {
                    val newFocus = super.focusSearch(focused, direction)

                    // An upward search that returns the same card means nothing lies above it in
                    // the grid. A non-wobbling card then hands focus to the first sibling that is
                    // a MySwitchMultiButton or the filter container, or returns null if there is
                    // none.
                    return if (direction == FOCUS_UP && newFocus == focused) {
                        val it = parent as ViewGroup

                        if (!focused.wobbling) {
                            it.children.find {
                                it is MySwitchMultiButton || it.id == R.id.on_now_filter_container
                            }
                        } else {
                            focused
                        }
                    } else if (direction == FOCUS_RIGHT && newFocus !is OnNowImageCard) {
                        focused
                    } else {
                        newFocus
                    }
                }
            }
        }

        // Reached only when focused is null or is not an OnNowImageCard, because both card
        // branches return.
        return super.focusSearch(focused, direction)
    }
}
