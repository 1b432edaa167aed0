/*
 * Lets a menu's items be walked as a sequence; each iteration gets a fresh iterator that reads
 * items by position.
 */
package app.view.iter

import android.view.Menu
import android.view.MenuItem

fun Menu.items() = object : Sequence<MenuItem> {
    override fun iterator(): Iterator<MenuItem> = itemIterator()
}

fun Menu.itemIterator(): Iterator<MenuItem> {
    return object : MutableIterator<MenuItem> {
        private var index = 0

        override fun next(): MenuItem {
            return getItem(index++) ?: throw IndexOutOfBoundsException()
        }

        override fun hasNext(): Boolean {
            return index < size()
        }

        override fun remove() {
            // Steps back first, so the item removed is the one just returned and the item after it
            // isn't skipped.
            removeItem(--index)
        }
    }
}
