/*
 * Fires the pending discovery callback only if no server or service has appeared by run time.
 */
package com.lanrivik.android.dvr

class DiscoveryRetryTask: Runnable {
    override fun run() {
        with (DvrDiscovery) {
            if (!hasServer && !serviceFound)
                invokePendingCallback()
        }
    }
}
