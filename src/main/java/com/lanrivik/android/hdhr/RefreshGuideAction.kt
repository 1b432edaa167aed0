/*
 * Runs a fresh device discovery with the stored timeout and refreshGuide flag, forwarding
 * completion to the callback without the device count.
 */
package com.lanrivik.android.hdhr

private class RefreshGuideAction(
    private val timeout: Int,
    private val refreshGuide: Boolean,
    private val callback: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        HdhrDiscovery.discover(
            timeout = timeout,
            refreshGuide = refreshGuide,
            callback = ForwardCallback(callback)
        )
    }
}
