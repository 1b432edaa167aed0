/*
 * Runs DvrDiscovery's pending callback, then posts DVRClientChanged(true) on RxBus.
 */
package com.lanrivik.android.dvr

import lib.rxbus.core.RxBus

object RefreshAndNotifyAction : () -> Unit {
    override fun invoke() {
        DvrDiscovery.invokePendingCallback()
        RxBus.post(DVRClientChanged(true))
    }
}
