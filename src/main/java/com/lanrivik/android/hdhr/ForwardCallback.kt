package com.lanrivik.android.hdhr

/**
 * Turns a count callback into a no-argument callback and discards the count.
 */
internal class ForwardCallback(private val callback: (() -> Unit)?) : (Int) -> Unit {
    override fun invoke(p1: Int) = notifyDone(p1)
    private fun notifyDone(p1: Int) {
        callback?.invoke()
    }
}
