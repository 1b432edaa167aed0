/*
 * Lets a view group's children be walked as a sequence; each iteration gets a fresh iterator that
 * reads children by position.
 */
package app.view.iter

import android.view.View
import android.view.ViewGroup

fun ViewGroup.children() = object : Sequence<View> {
    override fun iterator(): Iterator<View> = childIterator()
}

fun ViewGroup.childIterator(): Iterator<View> {
    return object : MutableIterator<View> {
        private var index = 0

        override fun next(): View {
            return getChildAt(index++) ?: throw IndexOutOfBoundsException()
        }

        override fun hasNext(): Boolean {
            return index < childCount
        }

        override fun remove() {
            // Steps back first, so the child removed is the one just returned and the child after
            // it isn't skipped.
            removeViewAt(--index)
        }
    }
}
