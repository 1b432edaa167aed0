/*
 * On discovery timeout, if no server is known and no service was found, logs giving up and fires
 * the pending callback.
 */
package com.lanrivik.android.dvr

import com.lanrivik.android.util.logMessage

class DiscoveryTimeoutRunnable(): Runnable {
    override fun run() {
        if (!DvrDiscovery.hasServer && !DvrDiscovery.serviceFound) {
            logMessage(DvrDiscovery.logTag, "Giving up on discovery after timeout")

            DvrDiscovery.invokePendingCallback()
        }
    }

}
