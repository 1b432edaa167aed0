/*
 * Adapts a no-argument callback to an (Int) callback by dropping the count.
 */
package com.lanrivik.android.hdhr

internal class ForwardCallback(private val callback: (() -> Unit)?) : (Int) -> Unit {
    override fun invoke(count: Int) = notifyDone(count)
    private fun notifyDone(count: Int) {
        callback?.invoke()
    }
}
