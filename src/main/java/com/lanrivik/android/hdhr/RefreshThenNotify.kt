/*
 * Runs once a discovery gate goes idle. It refreshes the guide first only when asked and at least
 * one device answered, then passes the device count to the callback.
 */
package com.lanrivik.android.hdhr

import kotlin.jvm.internal.Ref

class RefreshThenNotify(
    private val refreshGuide: Boolean,
    private val count: Ref.IntRef,
    private val callback: ((Int) -> Unit)?
) : (() -> Unit) {
    override fun invoke() {
        if (refreshGuide && count.element > 0) {
            HdhrDiscovery.refreshGuide {
                callback?.invoke(count.element)
            }
        } else {
            callback?.invoke(count.element)
        }
    }
}
