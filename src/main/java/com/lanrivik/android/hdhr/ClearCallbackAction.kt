/*
 * Invoking this function object refreshes the guide with the stored callback.
 */
package com.lanrivik.android.hdhr

internal class ClearCallbackAction(private val callback: () -> Unit) : () -> Unit {
    fun runCallback() {
        HdhrDiscovery.refreshGuide(callback)
    }

    override fun invoke() {
        runCallback()
    }
}
