/*
 * Runs the wrapped action only when option 0 is chosen; any other index is ignored.
 */
package com.lanrivik.android

internal class FirstChoiceCallback(
    private val callback: () -> Unit
): (Int, String) -> Unit {
    override fun invoke(which: Int, text: String) {
        if( which == 0 )
            callback()
    }
}
