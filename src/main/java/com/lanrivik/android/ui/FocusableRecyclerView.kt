package com.lanrivik.android.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FocusableRecyclerView : RecyclerView {

    companion object {

        private const val LAST_FOCUSED_KEY = "LAST_FOCUSED_KEY"
        private const val SUPER_STATE_KEY = "SUPER_STATE_KEY"
    }

    /** Class name joined with this view's tag. */
    private val TAG
        get() = "FocusableRecyclerView/$tag"

    /** The index of the last focused child in the adapter. */
    var lastFocusedPosition = NO_ID.toInt() // value is -1

    /**
     * Focus lands on the list before its children, and RecyclerView does not keep focus across
     * layout. Focus is restored by refocusChild and the requestFocus override instead.
     */
    init {
        itemAnimator = null
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        isFocusable = true
        preserveFocusAfterLayout = false
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Falls back to focusAnyChild only when findViewByPosition returns no view. If a view exists, its requestFocus
     * result is returned even when false.
     */
    private fun focusLastFocusedChild() =
            layoutManager
                    ?.findViewByPosition(lastFocusedPosition)
                    ?.run { requestFocus() }
                    ?: focusAnyChild()

    private fun focusAnyChild(): Boolean {
        // Tries the last visible index and the one after it, then indexes 0 and 1. For example, 5 gives
        // 5, 6, 0, 1. Returns false when no child takes focus or the layout manager is not a
        // LinearLayoutManager.
        return ((layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return false)
                .let { lastVisibleItem ->
                    listOf(lastVisibleItem, lastVisibleItem + 1)
                            .firstOrNull { next ->
                                layoutManager
                                        ?.findViewByPosition(next)
                                        ?.let { childView ->
                                            childView.requestFocus()
                                        } ?: false
                            } ?: (0..1).firstOrNull { next ->
                        layoutManager
                                ?.findViewByPosition(next)
                                ?.let { childView ->
                                    childView.requestFocus()
                                } ?: false
                    } ?: return false
                }
                .let { true }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        when (state) {
            is Bundle -> {
                // A missing key restores -1, the same as the initial value.
                lastFocusedPosition = state.getInt(LAST_FOCUSED_KEY, NO_ID.toInt() /* value is -1 */)
                super.onRestoreInstanceState(state.getParcelable(SUPER_STATE_KEY))
            }
            else ->
                super.onRestoreInstanceState(state)
        }
    }

    /**
     * The super state is wrapped in a Bundle so the focused position survives.
     * onRestoreInstanceState unwraps it.
     */
    override fun onSaveInstanceState(): Parcelable =
            Bundle().also { bundle ->
                bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState())
                bundle.putInt(LAST_FOCUSED_KEY, lastFocusedPosition)
            }

    /**
     * While this view is focused, moves focus to the last focused child, or to a
     * nearby child when no position is known.
     */
    fun refocusChild() = when {
        isFocused -> when {
            // NO_POSITION and the initial value are both -1, so a list with no recorded focus goes
            // straight to focusAnyChild.
            lastFocusedPosition == NO_POSITION -> {
                focusAnyChild()
                Unit
            }
            else -> {
                focusLastFocusedChild()
                Unit
            }
        }
        else -> Unit
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        child?.apply {
            // The position is updated on every child focus change and pushed to the adapter when
            // it is one of these two types.
            lastFocusedPosition = getChildAdapterPosition(child)
            (adapter as? ContentRowAdapter)?.setFocusedIndex(lastFocusedPosition)
            (adapter as? ButtonBarAdapter)?.notifyRowSelected(lastFocusedPosition)
        }
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?) = when {
        focusLastFocusedChild() -> true
        else -> super.requestFocus(direction, previouslyFocusedRect)
    }
}
