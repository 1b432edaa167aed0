/*
 * Lets code walk a layout manager's attached child views, reading childCount live at each step.
 */
package com.lanrivik.android.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

// The child views currently attached to this layout manager
val RecyclerView.LayoutManager.childViews: Sequence<View>
    get() = Sequence { viewIterator }

val RecyclerView.LayoutManager.viewIterator: MutableIterator<View>
    get() = object : MutableIterator<View> {
        private var index = 0
        override fun hasNext(): Boolean = index < this@viewIterator.childCount
        override fun next(): View = this@viewIterator.getChildAt(index++) ?: throw IndexOutOfBoundsException()
        // Steps back first so the view just returned is removed, and the next child, which shifts
        // down, is not skipped.
        override fun remove() = this@viewIterator.removeViewAt(--index)
    }
