/*
 * Checks that a DVRRefreshed event published on RxBus reaches an observer registered under the
 * test object. After RxBus.unregister, the same observer must count no further refreshes. A local
 * DVR server that does not advertise itself supplies the data.
 */
package com.lanrivik.android

import com.lanrivik.android.dvr.Client
import com.lanrivik.android.dvr.DVRRefreshed
import com.lanrivik.stubs.dvr.DvrServerStandIn
import lib.rxbus.core.RxBus
import lib.rxbus.core.registerInBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    @Test
    fun aDvrRefreshReachesARegisteredObserverUntilItUnregisters() {
        val server = DvrServerStandIn().start(advertise = false)
        try {
            var refreshes = 0
            // Registered the way the library screens register
            RxBus.bus.ofType(DVRRefreshed::class.java).subscribe { refreshes++ }.registerInBus(this)
            val client = Client(server.baseUrl)
            // Only the new Client's own first refresh is relied on to publish the event, and the
            // count of exactly one is awaited before unregistering.
            waitUntil { refreshes == 1 }

            RxBus.unregister(this)
            var done = false
            // The completion callback sets done, so the wait below gives this second refresh its
            // chance to publish before the count is checked; a count still at 1 shows the observer
            // was removed.
            client.refresh { done = true }
            waitUntil { done }
            assertEquals(1, refreshes)
        } finally {
            server.stop()
        }
    }
}
